/*
 * Swing window that shows a document in a text area and converts it to or from base64, keeping in
 * the data field the bytes that Save writes. Load fills both the text area and data, Encode and
 * Decode replace both with the converted result, and Clean empties only the text. Save is enabled
 * only after an Encode or Decode and is disabled again by Clean.
 */
package org.bralatia.util;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStream;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

/**
 * A little tool to load a document, encode or decode it in base64 and save it.
 */
public class EncodeDecodeTool extends JFrame{

	/**
	 * Folder of the last loaded file, used as the starting folder of the next open dialog.
	 */
	File current=null;
	JButton load;
	JButton encode;
	JButton decode;
	JButton clean;
	JButton save;
	JTextArea txt;
	/**
	 * Bytes written by Save; they follow the last load, encode or decode, not later edits in the
	 * text area.
	 */
	byte [] data=null;

	public EncodeDecodeTool(){
		super();
		setSize(600,435);
		setTitle("Encode / Decode Document in base64");
		buildPanel();
	}

	public void buildPanel(){
		getContentPane().setLayout(new BorderLayout());
		txt= new JTextArea("Testo da codificare o decodificare");
		JScrollPane jsp= new JScrollPane(txt);
		jsp.setBounds(20,20,560,340);
		getContentPane().add(jsp);
		JPanel buttons= new JPanel();
		
		load= new JButton("Load");
		load.setBounds(105,370,100,30);
		load.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0) {
				try {
					load();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		buttons.add(load);
		
		encode= new JButton("Encode");
		encode.setBounds(105,370,100,30);
		encode.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0) {
				String doc=txt.getText();
				BASE64Encoder encoder= new BASE64Encoder();
				// Text becomes bytes in the platform default charset, and data keeps the bytes of
				// the base64 text: "Hi" becomes "SGk=" and data holds those four characters.
				String documentoBASE64=encoder.encode(doc.getBytes());
				data=documentoBASE64.getBytes();
				txt.setText(documentoBASE64);
				txt.validate();
				txt.repaint();
				save.setEnabled(true);
			}
		});
		buttons.add(encode);
		
		decode= new JButton("Decode");
		decode.setBounds(205,370,100,30);
		decode.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0) {
				try{
					String documentoBASE64=txt.getText();
					BASE64Decoder decoder= new BASE64Decoder();
					// decodeBuffer turns base64 text back into bytes, so "SGk=" yields the two
					// bytes of "Hi"; the text area shows them decoded in the default charset.
					data=decoder.decodeBuffer(documentoBASE64);
					txt.setText(new String(data));
					txt.validate();
					txt.repaint();
					save.setEnabled(true);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
		buttons.add(decode);
		
		clean= new JButton("Clean");
		clean.setBounds(305,370,100,30);
		clean.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0) {
				try {
					txt.setText("");
					txt.validate();
					txt.repaint();
					// data is left as it is, but Save stays disabled until the next Encode or
					// Decode.
					save.setEnabled(false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		buttons.add(clean);
		
		save= new JButton("Save");
		save.setBounds(405,370,100,30);
		save.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0) {
				try {
					save();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		save.setEnabled(false);
		buttons.add(save);
		
		getContentPane().add(buttons,BorderLayout.SOUTH);
	}

	/**
	 * Overwrites the chosen file with data; if data were still null the write would throw, be
	 * printed and be shown to the user.
	 */
	public void save(){
		JFileChooser m_chooser=new JFileChooser();
		if (m_chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
			return;

		String path=m_chooser.getSelectedFile().getPath();
		File fChoosen=new File(path);
		try{
			OutputStream out=new FileOutputStream(fChoosen);
			out.write(data);
			out.close();
		}catch(Exception ex){
			ex.printStackTrace();
			JOptionPane.showMessageDialog(this, "File not saved: " + ex.getMessage());
		}
	}

	public void load(){
		JFileChooser m_chooser=new JFileChooser();
		if(current!=null){
			m_chooser.setCurrentDirectory(current);
		}
		if (m_chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		String path=m_chooser.getSelectedFile().getPath();
		File fChoosen=new File(path);
		try{
			ByteArrayOutputStream bos= new ByteArrayOutputStream();
			BufferedReader reader= new BufferedReader(new FileReader(fChoosen));
			// Set only after the reader opens, so a file that cannot be opened does not change the
			// remembered folder.
			current=fChoosen.getParentFile();
			String line="";
			txt.setText("");
			// Each line gets "\n" appended, so CRLF endings become LF and a final newline is added
			// even when the file lacks one: "a\r\nb" becomes "a\nb\n".
			while((line=reader.readLine())!=null){
				txt.append(line+"\n");
				bos.write((line+"\n").getBytes());
			}
			reader.close();
			// data is replaced only after the whole file was read; a failure midway leaves the
			// earlier bytes in place while the text area is already partly refilled.
			data=bos.toByteArray();
			bos.close();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	public static void main(String[] args) {
		EncodeDecodeTool fr=new EncodeDecodeTool();
		fr.setVisible(true);
	}

}
