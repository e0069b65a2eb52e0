package org.bralatia.gui;

import java.awt.Event;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class VerifyDialogClosure2 extends MouseAdapter {
	final VerifyDialog dialog;

	VerifyDialogClosure2(VerifyDialog verifyDialog) {
		dialog = verifyDialog;
	}

	/**
	 * A click with META_MASK set (reported for the right button) shows the popup for the tree's
	 * last selected node at the click point.
	 */
	public void mouseClicked(MouseEvent mouseevent) {
		// right mouse button opens the popup menu for the selected tree node
		if ((mouseevent.getModifiers() & Event.META_MASK) != 0)
			dialog.showPopupMenu(dialog.tree.getLastSelectedPathComponent(),
					mouseevent.getPoint().x, mouseevent.getPoint().y);
	}
}
