/*
 * Asks the user for a username and password in a modal dialog and stores them in a three-element
 * string array. Enter in either field, or the OK button, fills the array and sets confirmed.
 * Cancel, Escape and closing the window only dispose the dialog, so confirmed stays false. The
 * constructor builds and positions the dialog without showing it; the caller shows it, which
 * blocks until it is disposed, and then reads getCredentials and confirmed.
 */
package com.dallator.eong.repository;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * This class provides a dialog to get WebdavCredentials from user 
 */

public class WebdavCredentialsDialog extends JDialog implements ActionListener {

    JLabel usernameLabel;			    // label for entering username
    JLabel passwordLabel;			    // label for entering password
    JTextField usernameField;			// user entered username
    JPasswordField passwordField;		// user entered password
    JCheckBox saveCheckBox;
    JButton okButton;
    JButton cancelButton;
    /**
     * All three entries stay empty strings unless OK is taken; getCredentials returns this same
     * array object.
     */
    String[] credentials={"","",""}; // credentials[0] is username, credentials[1] is password, credentials[2] is true or false
    private String okCommand="ok";
    private String cancelCommand="cancel";
    /**
     * Set only by the ok command, and the only way for a caller to tell OK from cancel, because
     * cancel leaves the array as it was.
     */
    protected boolean confirmed=false;
	WebdavConnections strings; 
    public WebdavCredentialsDialog(Frame parent,WebdavConnections strings) 
	{
		super(parent, strings.getLocalizedText("L_WEBDAV_CREDENTIALS_TITLE"),true);
		this.addWindowListener( new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				WebdavCredentialsDialog.this.dispose();
			}
		});
		this.strings=strings;
		getContentPane().setLayout(new BorderLayout());
		setResizable(false);
		buildLayout();		
		pack();
		// Called after pack so the placement uses the dialog's final size.
		setLocationRelativeTo(parent);
	}
	protected JRootPane createRootPane() {
		JRootPane pane = new JRootPane();
		pane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put
			(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "dispose");
		pane.getActionMap().put("dispose", new AbstractAction() {
				public void actionPerformed(ActionEvent evt) {
					WebdavCredentialsDialog.this.dispose();
				}
			});
		return pane;
	}
	private void buildLayout() {
		getContentPane().add(buildFormPanel(), BorderLayout.CENTER);
		getContentPane().add(buildButtonPanel(), BorderLayout.SOUTH); 
	}
   private JPanel buildFormPanel() {
	   JPanel formPanel = new JPanel();
	   GridBagLayout gb = new GridBagLayout();
	   GridBagConstraints gc = new GridBagConstraints();
	   formPanel.setLayout(gb);

	   // username
	   usernameLabel = new JLabel(strings.getLocalizedText("L_WEBDAV_USERNAME"));
	   gc.fill=gc.HORIZONTAL;
	   // The constraints object is reused and copied by setConstraints for each component. Labels
	   // sit in column 0 with weight 0 and fields in column 1 with weight 1, so the fields take
	   // any extra width; username is in row 0 and password in row 1.
	   gc.insets=new Insets(2, 2, 2, 2);
	   gb.setConstraints(usernameLabel, gc);
	   formPanel.add(usernameLabel);

	   usernameField = new JTextField();
	   // Pressing Enter in the username or password field sends the same ok command as the button.
	   usernameField.setActionCommand(okCommand);
	   usernameField.addActionListener(this);
	   usernameField.setColumns(20);
	   gc.weightx=1.0;
	   gc.gridx=1;
	   gb.setConstraints(usernameField, gc);
	   formPanel.add(usernameField);

	   // password
	   passwordLabel = new JLabel(strings.getLocalizedText("L_WEBDAV_USERPASSWORD"));
	   gc.weightx=0;
	   gc.gridx=0;
	   gc.gridy=1;
	   gb.setConstraints(passwordLabel, gc);
	   formPanel.add(passwordLabel);

	   passwordField = new JPasswordField();
	   passwordField.setActionCommand(okCommand);
	   passwordField.addActionListener(this);
	   gc.weightx=1.0;
	   gc.gridx=1;
	   gb.setConstraints(passwordField, gc);
	   formPanel.add(passwordField);
	   
	   saveCheckBox= new JCheckBox(strings.getLocalizedText("L_WEBDAV_SAVECREDENTIALS"));
	   return formPanel;
   }
	private JPanel buildButtonPanel() {
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER)); // FlowLayout is default layout

		JButton okButton = new JButton(strings.getLocalizedText("L_OK_BUTTON"));
		okButton.setActionCommand(okCommand);
		okButton.addActionListener(this);
		buttonPanel.add(okButton);

        JButton cancelButton = new JButton(strings.getLocalizedText("L_CANCEL_BUTTON"));
		cancelButton.setActionCommand(cancelCommand);
		cancelButton.addActionListener(this);
		buttonPanel.add(cancelButton);
		return buttonPanel;
	}
	
	String[] getCredentials(){
		return credentials;
	}
	public void actionPerformed(ActionEvent ae) 
	{
		String cmd=ae.getActionCommand();
		if (okCommand.equals(cmd)) 
		{
			credentials[0]=usernameField.getText();
			// getPassword returns a char array, which is turned into a String to fit the
			// credentials array.
			credentials[1]=new String(passwordField.getPassword());
			credentials[2]=Boolean.toString(saveCheckBox.isSelected());
			confirmed=true;
			dispose();
		}
		else if (cancelCommand.equals(cmd)) 
		{
			// Only disposes, leaving confirmed false and the credentials unchanged.
			dispose();		
		}
		
	}
	
}
