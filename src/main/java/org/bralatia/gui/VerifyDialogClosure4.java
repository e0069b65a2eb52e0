package org.bralatia.gui;

final class VerifyDialogClosure4 extends VerifyDialog.DialogTable {
	final VerifyDialog dialog;

	VerifyDialogClosure4(VerifyDialog verifydialog) {
		verifydialog.super();
		dialog = verifydialog;
	}

	/**
	 * No cell in this table can be edited, whatever the row or column.
	 */
	public boolean isCellEditable(int i, int j) {
		return false;
	}
}
