package com.dallator.eong.repository;

import com.dallator.eong.Editor;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import org.b.b.b.c_2;

/**
 * Lets the user choose which of the document's images and objects are uploaded into a repository,
 * and under which names. The dialog is modal: it is shown when it is created.
 */
class UploadSelectorDialog extends JDialog {

	private final List<RepositoryItem> items;

	private final boolean[] selected;

	private final String source;

	private final RepositoryManager manager;

	private boolean confirmed;

	UploadSelectorDialog(List<RepositoryItem> items, String source, RepositoryManager manager, Frame parent) {
		super(parent, manager.getLocalizedText("L_OBJECT_UPLOAD_TTL"), true);
		this.items = items;
		this.source = source;
		this.manager = manager;
		selected = new boolean[items.size()];
		java.util.Arrays.fill(selected, true);

		JTable table = new JTable(new AbstractTableModel() {
			public int getRowCount() {
				return UploadSelectorDialog.this.items.size();
			}

			public int getColumnCount() {
				return 3;
			}

			@Override
			public String getColumnName(int column) {
				return UploadSelectorDialog.this.manager.getLocalizedText(new String[] {"L_OBJECT_UPLOAD_SELECT", "L_OBJECT_UPLOAD_SOURCE", "L_OBJECT_UPLOAD_NAME"}[column]);
			}

			@Override
			public Class<?> getColumnClass(int column) {
				return 0 == column ? Boolean.class : String.class;
			}

			@Override
			public boolean isCellEditable(int row, int column) {
				return 0 == column || (2 == column && UploadSelectorDialog.this.items.get(row).isEditable());
			}

			public Object getValueAt(int row, int column) {
				RepositoryItem item = UploadSelectorDialog.this.items.get(row);
				return 0 == column ? Boolean.valueOf(selected[row]) : 1 == column ? item.getDisplayName() : item.getName();
			}

			@Override
			public void setValueAt(Object value, int row, int column) {
				if (0 == column) {
					selected[row] = Boolean.TRUE.equals(value);
				} else if (value.toString().trim().length() > 0) {
					UploadSelectorDialog.this.items.get(row).setName(value.toString().trim());
				}
			}
		});
		JScrollPane scroller = new JScrollPane(table);
		scroller.setPreferredSize(new java.awt.Dimension(500, 200));

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
		JButton ok = new JButton(manager.getLocalizedText("L_OK_BUTTON"));
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				confirmed = true;
				dispose();
			}
		});
		JButton cancel = new JButton(manager.getLocalizedText("L_CANCEL_BUTTON"));
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				dispose();
			}
		});
		buttons.add(ok);
		buttons.add(cancel);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(scroller, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(parent);
		setVisible(true);
	}

	/** Whether the user confirmed the upload (rather than cancelled). */
	boolean isConfirmed() {
		return confirmed;
	}

	/**
	 * The items the user selected, set up to go into the repository with links relative to a base
	 * URL.
	 */
	List<RepositoryItem> collectItems(URL linkBase) {
		List<RepositoryItem> chosen = new ArrayList<RepositoryItem>();
		for (int index = 0; index < items.size(); index++) {
			if (selected[index]) {
				chosen.add(items.get(index));
			}
		}
		return setUp(chosen, source, manager, linkBase);
	}

	/**
	 * All the items, set up to go into the repository with links relative to the configured base
	 * URL (when no dialog is shown).
	 */
	static List<RepositoryItem> resetItemUrls(List<RepositoryItem> items, String source, RepositoryManager manager) {
		return setUp(new ArrayList<RepositoryItem>(items), source, manager, manager.getConfiguredUrl());
	}

	private static List<RepositoryItem> setUp(List<RepositoryItem> items, String source, RepositoryManager manager, URL linkBase) {
		String folder = (String) manager.getRepositoryParams(source).get("url");
		for (RepositoryItem item : items) {
			item.setBaseUrl(null == folder ? "" : folder);
			((LinkCollector.Reference) item).linkBase = linkBase;
		}
		return items;
	}

	/**
	 * Uploads an item: PUT into the WebDAV repository, or POST to the configured HTTP URL, which
	 * answers "ok|&lt;url&gt;|" with the URL of the uploaded resource.
	 *
	 * @return <pre>true</pre> on success; the item then has its new URL and link.
	 */
	static boolean uploadItem(RepositoryItem item, Editor editor, String source, RepositoryManager manager) {
		LinkCollector.Reference reference = (LinkCollector.Reference) item;
		Hashtable<String, Object> params = manager.getRepositoryParams(source);
		try {
			byte[] data = WebdavConnections.read(reference.getSource());
			Object maxSize = params.get("maxsize");
			if (null != maxSize && data.length > ((Integer) maxSize).intValue()) {
				reference.setStatus("Failed");
				return false;
			}
			if (manager.hasCredentials(source)) {
				c_2 resource = manager.openConnection2(source);
				URL target = new URL(reference.getBaseUrl(), WebdavConnections.toAsciiUrl(reference.getName()));
				resource.e(Boolean.TRUE.equals(params.get("putmethodexpectation")));
				boolean success = resource.j(WebdavConnections.urlDecode(target.getPath()), data);
				reference.setStatus(String.valueOf(resource.fc()));
				editor.getLogger().info("Upload status result: " + resource.h());
				if (success) {
					reference.setUrl(target);
				}
				return success;
			}

			URLConnection connection = new URL(manager.getBaseUrl(), (String) params.get("url")).openConnection();
			String type = reference.getContentType();
			connection.setRequestProperty("Content-Type", null == type ? "application/octet-stream" : type);
			connection.setRequestProperty("Content-Disposition", "attachment; filename=\"" + reference.getName().replace("\"", "") + "\"");
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(data);
			}
			StringBuilder answer = new StringBuilder();
			try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
				for (String line; null != (line = in.readLine()); ) {
					answer.append(line);
				}
			}
			int pos = answer.indexOf("|") + 1;
			int end = answer.indexOf("|", pos);
			if (0 < pos && end > pos && answer.substring(0, pos).toLowerCase().contains("ok")) {
				reference.setStatus("OK");
				reference.setUrl(new URL(answer.substring(pos, end)));
				return true;
			}
			reference.setStatus(connection instanceof HttpURLConnection ? String.valueOf(((HttpURLConnection) connection).getResponseCode()) : "Failed");
		} catch (IOException exception) {
			manager.logError(exception);
			reference.setStatus("Failed");
		}
		return false;
	}
}
