/*
 * Offers a script editor above an output pane and runs the editor's text through the application's
 * JavaScript context. The constructor only stores the application, so initUi must be called before
 * use to build the menus and panes. Run (F5) evaluates the whole script and appends the script
 * with its result or exception to the output. Load Script replaces the editor text with a file's
 * contents, Clear empties the output, and Quit only hides the window.
 */
package com.dallator.xml.tools.marthainspector.gui;

import com.dallator.util.awt.AwtUtils;
import com.dallator.xml.tools.marthainspector.Application;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

public class JavaScriptConsole
    extends JFrame {
  Application app;
  private JSplitPane splitPane;
  JTextArea scriptArea;
  private JScrollPane scriptScroll;
  JTextArea outputArea;
  private JScrollPane outputScroll;

  //---------------------------- Constructors ----------------------------------

  public JavaScriptConsole(Application app) {
    this.app = app;
  }

  public void initUi() {
    setTitle("Java Script Console");
    setIconImage(app.getMainIcon().getImage());

    JMenuBar menuBar = new JMenuBar();
    setJMenuBar(menuBar);
    JMenu fileMenu = new JMenu("File");
    menuBar.add(fileMenu);
    JMenuItem loadScriptMenuItem = new JMenuItem("Load Script...");
    loadScriptMenuItem.addActionListener(new LoadScriptListener());
    fileMenu.add(loadScriptMenuItem);
    JMenuItem quitMenuItem = new JMenuItem("Quit");
    quitMenuItem.addActionListener(new QuitListener());
    fileMenu.add(quitMenuItem);

    JMenu optionsMenu = new JMenu("Options");
    menuBar.add(optionsMenu);
    JMenuItem clearOutputMenuItem = new JMenuItem("Clear");
    clearOutputMenuItem.addActionListener(new ClearOutputListener());
    optionsMenu.add(clearOutputMenuItem);

    JMenu runMenu = new JMenu("Run");
    menuBar.add(runMenu);
    JMenuItem runScriptMenuItem = new JMenuItem("Script...");
    runScriptMenuItem.setAccelerator(KeyStroke.getKeyStroke("F5"));
    runScriptMenuItem.addActionListener(new RunScriptListener());
    runMenu.add(runScriptMenuItem);

    JPanel mainPanel = new JPanel();
    mainPanel.setLayout(new BorderLayout(2,2));
    getContentPane().add(mainPanel);

    scriptArea = new JTextArea();
    scriptScroll = new JScrollPane(scriptArea);
    outputArea = new JTextArea();
    outputScroll = new JScrollPane(outputArea);

    splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true);
    splitPane.setTopComponent(scriptScroll);
    splitPane.setBottomComponent(outputScroll);
    // The script pane starts with the top 150 px, and the divider can then be moved.
    splitPane.setDividerLocation(150);
    mainPanel.add(splitPane, BorderLayout.CENTER);
    AwtUtils.centerWindowRelativeTo(this, 640, 480, app.getMainFrame());
  }

  //--------------------------- Other Methods ----------------------------------

  private void appendOutput(String text) {
    // Inserts at the current end of the output. The caret is placed at the start of the new block,
    // not at its end.
    int pos = outputArea.getDocument().getLength();
    outputArea.insert(text + "\n", pos);
    outputArea.setCaretPosition(pos);
  }

  void runScript(String text) {
    // When JavaScript is disabled in the application module, nothing runs and nothing is written
    // to the output.
    if (app.getApplicationModule().getJavaScriptEnabled()) {
      try {
        // Any exception from evaluation is caught below and written to the output pane instead of
        // propagating. A null result is shown as "null" by the concatenation.
        String result = app.getJavaScriptContext().eval(text, "console");
        appendOutput(text + "\nSuccessful: " + result + "\n");
      }
      catch (Exception e) {
        appendOutput(text + "\nException occured: \n" + e + "\n");
      }
    }
  }

  /**
   * Reads line by line and ends every line with "\n", so a file without a final newline gains one.
   * On any read error the stack trace is printed and whatever was read so far is returned,
   * possibly an empty string.
   */
  String readFile(File file) {
    StringBuffer fileBuffer = new StringBuffer();
    try {
      BufferedReader reader = new BufferedReader(new FileReader(file));
      String scriptLine = "";
      while ((scriptLine = reader.readLine()) != null) {
        fileBuffer.append(scriptLine + "\n");
      }
      reader.close();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return fileBuffer.toString();
  }


  //--------------------------- Inner Classes ---------------------------------- 

  final class QuitListener
      implements ActionListener {
    public void actionPerformed(ActionEvent evt) {
      setVisible(false);
    }
  }

  final class LoadScriptListener
      implements ActionListener {
    public void actionPerformed(ActionEvent evt) {
      // A new helper is built for each load, filtered to .js files. A null file leaves the editor
      // unchanged.
      FileDialogHelper fileHelper = new FileDialogHelper(app);
      fileHelper.setFilter("js", "Java Script File");
      File file = fileHelper.chooseOpenFile(JavaScriptConsole.this, "Load Java Script File");
      if (file != null) {
        try {
          scriptArea.setText(readFile(file));
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  final class ClearOutputListener
      implements ActionListener {
    public void actionPerformed(ActionEvent evt) {
      outputArea.setText("");
    }
  }

  final class RunScriptListener
      implements ActionListener {
    public void actionPerformed(ActionEvent evt) {
      // Runs the whole editor text, not just a selection.
      runScript(scriptArea.getText());
    }
  }
}
