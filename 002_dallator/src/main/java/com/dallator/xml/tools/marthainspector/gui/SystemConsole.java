/*
 * Lets System.out and System.err be redirected, each on its own, into a text area in a separate
 * window, and restores the original streams when redirection is turned off. Both redirections
 * write into one shared ConsoleOutputStream, which collects characters and appends them to the
 * text area when its buffer fills or is flushed. Each flush also shows the window. create() builds
 * the text area that the stream writes into, so it has to run before any redirected output is
 * flushed.
 */
package com.dallator.xml.tools.marthainspector.gui;

import com.dallator.util.awt.AwtUtils;
import com.dallator.util.beans.JavaBean;
import com.dallator.xml.tools.marthainspector.Application;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

public class SystemConsole extends JFrame implements JavaBean {
  /**
   * Captured when the class is initialized; these are the streams restored when redirection is
   * switched off.
   */
  private static final PrintStream SYSTEM_OUT = System.out;
  private static final PrintStream SYSTEM_ERR = System.err;
  private Application application = null;
  private JTextArea textArea = null;
  /**
   * Header text that is shown after create() and restored by Clear.
   */
  private String baseText = "";
  private ConsoleOutputStream outputStream = null;
  private boolean messagesEnabled;
  private boolean exceptionsEnabled;

  public SystemConsole(Application application) {
    this.application = application;
    outputStream = new ConsoleOutputStream();
  }

  public void create() {
    setTitle("System Console");
    setIconImage(application.getMainIcon().getImage());

    JPanel contPanel = new JPanel();
    contPanel.setLayout(new BorderLayout());
    contPanel.setBorder(new EmptyBorder(3, 3, 1, 3));
    getContentPane().add(contPanel);

    baseText = "System Console\nUser Home Directory = " + System.getProperty("user.home") + "\n" + "-----------------------------\n\n";

    textArea = new JTextArea();
    textArea.setEditable(false);
    textArea.setText(baseText);
    contPanel.add(new JScrollPane(textArea), BorderLayout.CENTER);

    JPanel bottomPanel = new JPanel();
    contPanel.add(bottomPanel, BorderLayout.SOUTH);

    JButton quitButton = new JButton("Quit Application");
    quitButton.addActionListener(new QuitAction());
    bottomPanel.add(quitButton);

    JButton closeButton = new JButton("Close Console");
    closeButton.addActionListener(new CloseConsoleAction());
    bottomPanel.add(closeButton);

    JButton clearButton = new JButton("Clear");
    clearButton.addActionListener(new ClearAction());
    bottomPanel.add(clearButton);

    AwtUtils.centerWindowRelativeTo(this, 640, 480, application.getMainFrame());
  }

  public void setMessagesEnabled(boolean messagesEnabled) {
    if (messagesEnabled != this.messagesEnabled) {
      this.messagesEnabled = messagesEnabled;
      // Autoflush makes each println reach the text area at once; each enable wraps the same
      // shared buffer in a new PrintStream.
      System.setOut(messagesEnabled ? new PrintStream(outputStream, true) : SYSTEM_OUT);
      firePropertyChange("messagesEnabled", !messagesEnabled, messagesEnabled);
    }
  }

  public boolean getMessagesEnabled() {
    return messagesEnabled;
  }

  public void setExceptionsEnabled(boolean exceptionsEnabled) {
    if (exceptionsEnabled != this.exceptionsEnabled) {
      this.exceptionsEnabled = exceptionsEnabled;
      System.setErr(exceptionsEnabled ? new PrintStream(outputStream, true) : SYSTEM_ERR);
      firePropertyChange("exceptionsEnabled", !exceptionsEnabled, exceptionsEnabled);
    }
  }

  public boolean getExceptionsEnabled() {
    return exceptionsEnabled;
  }

  // ConsoleOutputStream ////////////////////////////////////////////////////////

  private class ConsoleOutputStream extends OutputStream {
    /**
     * Holds up to 2048 characters between flushes; count is the number currently filled.
     */
    private char[] buffer = null;
    private int count = 0;

    public ConsoleOutputStream() {
      buffer = new char[2048];
    }

    /**
     * Discards buffered characters that have not been flushed, resets the text to the header and
     * shows the window.
     */
    public void reset() {
      count = 0;
      textArea.setText(baseText);
      setVisible(true);
    }

    private void flushBuffer() throws IOException {
      if (count > 0) {
        // Appends at the end of the document and then moves the caret there, so the view scrolls
        // to the newest output.
        textArea.insert(String.copyValueOf(buffer, 0, count), textArea.getDocument().getLength());
        textArea.setCaretPosition(textArea.getDocument().getLength());
        count = 0;
        // Any flushed output brings the window back, even after Close Console.
        setVisible(true);
      }
    }

    /**
     * Synchronized so that writes from both streams and from any thread cannot corrupt the shared
     * count; when the buffer is full, the 2049th byte first flushes the 2048 held characters.
     */
    public synchronized void write(int b) throws IOException {
      if (count >= buffer.length) {
        flushBuffer();
      }
      // Each byte is widened to one char on its own, with no decoding across bytes.
      buffer[count++] = (char) b;
    }

    public synchronized void flush() throws IOException {
      flushBuffer();
    }
  }

  // ClearAction ////////////////////////////////////////////////////////////////

  private class ClearAction implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      outputStream.reset();
    }
  }

  // QuitAction /////////////////////////////////////////////////////////////////

  private class QuitAction implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      application.quit();
    }
  }

  // CloseConsoleAction /////////////////////////////////////////////////////////

  private class CloseConsoleAction implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // Only hides the window; redirection stays active and the next flush shows it again.
      setVisible(false);
    }
  }
}
