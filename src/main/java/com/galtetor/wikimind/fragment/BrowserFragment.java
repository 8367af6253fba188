package com.galtetor.wikimind.fragment;

import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtetor.wikimind.R;
import com.galtetor.wikimind.activity.HelpTabActivity;
import com.galtetor.wikimind.activity.SearchActivity;
import com.galtetor.wikimind.activity.SettingsActivity;
import com.galtetor.wikimind.activity.ViewerActivityLite;
import com.galtetor.wikimind.adapter.NodeListAdapter;
import com.galtetor.wikimind.content.FileManager;
import com.galtetor.wikimind.database.WikiMindDao;
import com.galtetor.wikimind.model.FileNode;
import com.galtetor.wikimind.model.FolderNode;
import com.galtetor.wikimind.model.WikiMindConfig;
import com.galtetor.wikimind.presenter.BrowserContract;
import com.galtetor.wikimind.task.FileCopyTask;
import com.galtetor.wikimind.task.NoticeTask;
import com.galtetor.wikimind.util.AlertDialogHelper;
import com.galtetor.wikimind.util.FormalGenerator;
import com.galtetor.wikimind.util.NodeComparator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Main browser that handles node menu, document read
 *
 */
public class BrowserFragment extends Fragment implements BrowserContract.View {

	/**
	 * This array is indexed directly by the code checkCopyAvailable returns, so its order must
	 * follow those codes. The first slot holds no message resource. A code outside 0..2 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static int[] MESSAGE_COPY_ERR =
			{-1, R.string.err_canNotCopy_Duplicate, R.string.err_canNotCopy_Subfolder};
	private BrowserFragmentListener listener;
	private BrowserContract.Presenter mPresenter;

	// View
	private View view;
	private RelativeLayout mLayoutCurrentPath;
	private TextView mTextviewCurrentPath;
	private ImageView mImageviewUpPath;
	private RecyclerView mRecyclerviewNodeList;

	/**
	 * When true, selectFolder records the result instead of navigating, and the path bar is left
	 * without a click listener.
	 */
	private boolean searchMode = false;
	// View
	protected List<FileNode> adapterNodeList;
	protected NodeListAdapter adapter;

	/**
	 * This is the node the pending password dialog acts on. It is read when OK is pressed, not
	 * when the dialog opens.
	 */
	protected FileNode contextSelectedNode;
	protected FolderNode currentFolder;
	/**
	 * This is cleared at the end of the first onResume.
	 */
	protected boolean startFirst = true;

	/**
	 * This is static, so it is shared by every instance of this fragment.
	 */
	protected static FolderNode searchResult = null;
	/**
	 * SimpleDateFormat is not thread-safe. Use this shared instance only from the UI thread, as
	 * the info dialog does.
	 */
	protected static SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");

	/**
	 * Inflates the BrowserFragment view
	 *
	 * @param savedInstanceState bundle of the app state
	 * @return parent view for fragment
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_browser, container, false);
		init();

		return view;
	}

	/**
	 * Opens the start document on first resume, otherwise refreshes the current folder
	 */
	@Override
	public void onResume() {
		super.onResume();

		String startDocument = WikiMindConfig.getInstance().getStartDocument();
		// The start document is opened and NoticeTask run only on the first resume. Later resumes
		// reload the current folder, so the list reflects changes made while another activity was
		// in front.
		if (startFirst) {
			if (startDocument != null && startDocument.length() > 0) {
				FileNode startNode =
						FileManager.getInstance().getNodeByPath(startDocument);
				// A start path that no longer resolves, or that names a folder, only gives a
				// warning.
				if (startNode == null || (startNode instanceof FolderNode)) {
					AlertDialogHelper.showAlertDialog(getActivity(),
							R.string.warning_titleWarning,
							R.string.warning_startDocumentNotFound,
							R.string.dialog_ok,
							null, null, null, null, null);
				} else {
					selectFile(startNode);
				}
			}
			// This runs only on the first resume, after the start document check.
			new NoticeTask(getActivity(), null, null, null).execute();
		} else {
			selectFolder(FileManager.getInstance().getCurrentFolder());
		}
		startFirst = false;
	}

	/**
	 * Function to manage click on tool bar button
	 *
	 * @return true when tool bar button was clicked
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		boolean result = false;

		switch (id) {
			case R.id.browser_menu_addfolder:
				result = onOptionsItemSelectedAddFolder();
				break;
			case R.id.browser_menu_adddocument:
				result = onOptionsItemSelectedAddDocument();
				break;
			case R.id.browser_menu_quickdocument:
				result = onOptionsItemSelectedQuickDocument();
				break;
			case R.id.browser_menu_findFile:
				result = onOptionsItemSelectedFindFile();
				break;
			case R.id.browser_menu_delete:
				result = onOptionsItemSelectedDelete();
				break;
			case R.id.browser_menu_copyto:
				result = onOptionsItemSelectedCopyTo();
				break;
			case R.id.browser_menu_moveto:
				result = onOptionsItemSelectedMoveTo();
				break;
			case R.id.browser_menu_paste:
				result = onOptionsItemSelectedPaste();
				break;
			case R.id.browser_menu_settings:
				result = onOptionsItemSelectedSettings();
				break;
			case R.id.browser_menu_help:
				result = onOptionsItemSelectedHelp();
				break;
		}

		return result;
	}

	/**
	 * Function to manage click on node menu button
	 *
	 * @param item Selected menu item
	 * @return true when node menu button was clicked
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;
		// Every node menu handler reads the same adapter position, which must index into
		// adapterNodeList.
		int position = adapter.getSelectedPosition();
		final FileNode selectedNode = adapterNodeList.get(position);

		switch (item.getItemId()) {
			case R.id.menuBrowser_context_renameFolder:
			case R.id.menuBrowser_context_renameFile:
				result = onContextItemSelectedRenameNode();
				break;
			case R.id.menuBrowser_context_removeFolder:
			case R.id.menuBrowser_context_removeFile:
				result = onContextItemSelectedRemoveNode();
				break;
			case R.id.menuBrowser_context_copyFolder:
			case R.id.menuBrowser_context_copyFile:
				result = onContextItemSelectedCopyNode();
				break;
			case R.id.menuBrowser_context_moveFolder:
			case R.id.menuBrowser_context_moveFile:
				result = onContextItemSelectedMoveNode();
				break;
			case R.id.menuBrowser_context_folderInfo:
			case R.id.menuBrowser_context_fileInfo:
				result = onContextItemSelectedNodeInfo();
				break;
			case R.id.menuBrowser_context_setStartDocument:
				result = onContextItemSelectedSetStartDocument();
				break;
			case R.id.menuBrowser_context_encryptFile:
				result = onContextItemSelectedEncryptFile();
				break;
		}

		return result;
	}

	/**
	 * Function to set Fragment presenter
	 *
	 * @param presenter Fragment presenter
	 */
	@Override
	public void setPresenter(BrowserContract.Presenter presenter) {
		mPresenter = presenter;
	}

	/**
	 * Function to handle Add Folder button click
	 *
	 * @return true add folder button was pressed
	 */
	private boolean onOptionsItemSelectedAddFolder() {
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_filename, null);
		view.findViewById(R.id.dialogFileName_OpenImmediately).setVisibility(View.GONE);
		final EditText edittextFolderName = (EditText) view.findViewById(R.id.dialogFileName_Edit);
		edittextFolderName.setText(FormalGenerator.generateFormalStr(
				WikiMindConfig.getInstance().getFoldernamePattern()));

		AlertDialogHelper.showCustomAlertDialog(getActivity(),
				R.string.titleDialog_newFolder,
				view,
				R.string.dialog_ok,
				null,
				R.string.dialog_cancel,
				new AlertDialogHelper.AlertDialogListener() {

					@Override
					public void onPositive(DialogInterface dialog) {
						// Get folder name
						String newFoldername = edittextFolderName.getText().toString();
						createNewFolder(newFoldername);
					}
				}
		);

		return true;
	}

	/**
	 * Function to handle Add Document button click
	 *
	 * @return true add document button was pressed
	 */
	private boolean onOptionsItemSelectedAddDocument() {
		showAddDocumentDialog();
		return true;
	}

	/**
	 * Function to handle Quick Document button click
	 *
	 * @return true quick document button was pressed
	 */
	private boolean onOptionsItemSelectedQuickDocument() {
		String filename = FormalGenerator.generateFormalStr(
				WikiMindConfig.getInstance().getFilenamePattern());

		FileNode node = createNewFile(filename);
		if (node != null) {
			selectFile(node);
		}

		return true;
	}

	/**
	 * Handle Find Document button: send user to search activity
	 *
	 * @return whether to perform or handle this button
	 */
	private boolean onOptionsItemSelectedFindFile() {
		Intent intent = new Intent(getActivity(), SearchActivity.class);
		startActivity(intent);
		return true;
	}

	/**
	 * Handle delete FileNode button: remove the selected nodes
	 *
	 * @return whether to perform or handle this button
	 */
	private boolean onOptionsItemSelectedDelete() {
		FileManager fileManager = FileManager.getInstance();
		final List<FileNode> selectedNodes = fileManager.getSelectedNodes();

		if (selectedNodes == null || selectedNodes.size() == 0) {
			AlertDialogHelper.showAlertDialog(getActivity(),
					R.string.titleDialog_delete,
					R.string.messageDialog_delete_notarget,
					R.string.dialog_ok,
					null, null, null);
		} else {
			AlertDialogHelper.showAlertDialog(getActivity(),
					R.string.titleDialog_delete,
					R.string.messageDialog_delete,
					R.string.dialog_ok,
					null, R.string.dialog_cancel, new AlertDialogHelper.AlertDialogListener() {
						@Override
						public void onPositive(DialogInterface dialog) {
							FileManager fileManager = FileManager.getInstance();

							// The selection is the one the dialog opened with, which a resume in
							// between has cleared. If a deletion throws partway through, the
							// earlier deletions remain, but the selection lists and the adapter
							// are left as they were.
							try {
								for (int i = 0; i < selectedNodes.size(); i++) {
									FileNode item = selectedNodes.get(i);
									fileManager.deleteFile(item);
								}

								// Clear the selected list
								fileManager.setSelectedNodes(null);
								fileManager.setSelectedCopyNodes(null);
								fileManager.setSelectedMoveNodes(null);

								// Remove from nodelist in adapter

								adapterNodeList.removeAll(selectedNodes);
								adapter.notifyDataSetChanged();

							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					}
			);
		}// else
		return true;
	}

	/**
	 * Handle copy selected FileNode button: select and indicate to user which nodes are selected
	 *
	 * @return whether to perform or handle this button
	 */
	private boolean onOptionsItemSelectedCopyTo() {
		FileManager fileManager = FileManager.getInstance();
		List<FileNode> selectedNodes = fileManager.getSelectedNodes();

		if (selectedNodes == null || selectedNodes.size() == 0) {
			AlertDialogHelper.showAlertDialog(getActivity(),
					R.string.titleDialog_copyingFiles,
					R.string.messageDialog_copymove_notarget,
					R.string.dialog_ok,
					null, null, null);
		} else {
			// The current selection list itself becomes the copy list. The move list and the
			// selection are cleared, so only one pending operation exists.
			fileManager.setSelectedCopyNodes(fileManager.getSelectedNodes());
			fileManager.setSelectedMoveNodes(null);
			fileManager.setSelectedNodes(null);

			adapter.notifyDataSetChanged();

			AlertDialogHelper.toast(getActivity(),
					String.format(getResources().getString(R.string.messageToast_selectedCount),
							fileManager.getSelectedCopyNodes().size()));
		}

		return true;
	}

	/**
	 * Handle move selected FileNode button: select and indicate to user which nodes are selected
	 *
	 * @return whether to perform or handle this button
	 */
	private boolean onOptionsItemSelectedMoveTo() {
		FileManager fileManager = FileManager.getInstance();
		List<FileNode> selectedNodes = fileManager.getSelectedNodes();

		if (selectedNodes == null || selectedNodes.size() == 0) {
			AlertDialogHelper.showAlertDialog(getActivity(),
					R.string.titleDialog_copyingFiles,
					R.string.messageDialog_copymove_notarget,
					R.string.dialog_ok,
					null, null, null);
		} else {
			// This mirrors copy: the selection becomes the move list and the copy list is dropped.
			fileManager.setSelectedMoveNodes(fileManager.getSelectedNodes());
			fileManager.setSelectedCopyNodes(null);
			fileManager.setSelectedNodes(null);

			adapter.notifyDataSetChanged();

			AlertDialogHelper.toast(getActivity(),
					String.format(getResources().getString(R.string.messageToast_selectedCount),
							fileManager.getSelectedMoveNodes().size()));
		}

		return true;
	}

	/**
	 * Handle paste FileNode button: copies or moves the selected nodes into the current folder
	 *
	 * @return whether to perform or handle this button
	 */
	private boolean onOptionsItemSelectedPaste() {
		FileManager fileManager = FileManager.getInstance();
		List<FileNode> selectedCopyNode = fileManager.getSelectedCopyNodes();
		List<FileNode> selectedMoveNode = fileManager.getSelectedMoveNodes();

		List<FileNode> srcNode = null;
		// If both lists are set, the copy list wins. The copy and move handlers each clear the
		// other list, so normally only one of them is filled.
		if (selectedCopyNode != null && selectedCopyNode.size() > 0) {
			srcNode = selectedCopyNode;
		} else if (selectedMoveNode != null && selectedMoveNode.size() > 0) {
			srcNode = selectedMoveNode;
		}

		if (srcNode == null || srcNode.size() == 0) {
			AlertDialogHelper.showAlertDialog(getActivity(),
					R.string.titleDialog_copyingFiles,
					R.string.messageDialog_copymove_notarget,
					R.string.dialog_ok,
					null, null, null);
		} else {
			int copyAvailable = fileManager.checkCopyAvailable(srcNode, fileManager.getCurrentFolder());
			if (copyAvailable != FileManager.ERR_COPY_NONE) {
				AlertDialogHelper.showAlertDialog(getActivity(),
						R.string.titleDialog_copyingFiles,
						MESSAGE_COPY_ERR[copyAvailable],
						R.string.dialog_ok,
						null, null, null);
			} else {
				// Element 0 is the destination folder and the rest are the sources in selection
				// order. For example, two sources at /a and /b pasted into /c give {"/c", "/a",
				// "/b"}.
				String[] copyPath = new String[srcNode.size() + 1];
				copyPath[0] = fileManager.getCurrentFolder().getAbsolutePath();
				for (int i = 0; i < srcNode.size(); i++) {
					copyPath[i + 1] = srcNode.get(i).getAbsolutePath();
				}

				// Show progress dialog
				View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_filecopy, null);
				Dialog dialog = AlertDialogHelper.showCustomAlertDialog(getActivity(),
						R.string.titleDialog_copyingFiles,
						view,
						null,
						null,
						null,
						null);

				// Calls copy asynctask
				FileCopyTask task = new FileCopyTask(getActivity(), dialog,
						(TextView) view.findViewById(R.id.dialogFileCopy_ProgressCount),
						(ProgressBar) view.findViewById(R.id.dialogFileCopy_ProgressBar),
						selectedCopyNode == null || selectedCopyNode.size() <= 0,
						listener);

				task.execute(copyPath);
			}
		}

		return true;
	}

	/**
	 * Handle the settings button: send user to settings activity
	 *
	 * @return whether to perform or handle this button
	 */
	private boolean onOptionsItemSelectedSettings() {
		Intent intent = new Intent(getActivity(), SettingsActivity.class);
		startActivity(intent);
		return true;
	}

	/**
	 * Handle the help button: send user to help tab activity
	 *
	 * @return whether to perform or handle this button
	 */
	private boolean onOptionsItemSelectedHelp() {
		Intent intent = new Intent(getActivity(), HelpTabActivity.class);
		startActivity(intent);
		return true;
	}

	/**
	 * Open a dialog to obtain filename for a new document/file
	 */
	public void showAddDocumentDialog() {

		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_filename, null);
		final CheckBox checkOpenImmediately =
				(CheckBox) view.findViewById(R.id.dialogFileName_OpenImmediately);
		final EditText edittextFileName = (EditText) view.findViewById(R.id.dialogFileName_Edit);
		edittextFileName.setText(FormalGenerator.generateFormalStr(
				WikiMindConfig.getInstance().getFilenamePattern()));
		if (WikiMindConfig.getInstance().getOpenNewFileImmediately()) {
			checkOpenImmediately.setChecked(true);
		} else {
			checkOpenImmediately.setChecked(false);
		}

		AlertDialogHelper.showCustomAlertDialog(getActivity(),
				R.string.titleDialog_newFile,
				view,
				R.string.dialog_ok,
				null,
				R.string.dialog_cancel,
				new AlertDialogHelper.AlertDialogListener() {
					@Override
					public void onPositive(DialogInterface dialog) {
						// Get filename
						String newFilename = edittextFileName.getText().toString();

						FileNode node = createNewFile(newFilename);
						if (checkOpenImmediately.isChecked() !=
								WikiMindConfig.getInstance().getOpenNewFileImmediately()) {
							// If there were changes in the option, save it
							WikiMindConfig.getInstance().setOpenNewFileImmediately(
									checkOpenImmediately.isChecked());
							WikiMindConfig.getInstance().savePreferences();
						}
						if (node != null && checkOpenImmediately.isChecked()) {
							selectFile(node);
						}
					}
				}
		);
	}

	/**
	 * Handle the rename button in node menu: rename a file or folder
	 *
	 * @return whether to perform or handle this button
	 */
	private boolean onContextItemSelectedRenameNode() {
		final int selectedIndex = adapter.getSelectedPosition();
		final FileNode selectedNode = adapterNodeList.get(selectedIndex);

		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_filename, null);
		view.findViewById(R.id.dialogFileName_OpenImmediately).setVisibility(View.GONE);
		final EditText edittextFilename = (EditText) view.findViewById(R.id.dialogFileName_Edit);
		edittextFilename.setText(selectedNode.getName());

		AlertDialogHelper.showCustomAlertDialog(getActivity(),
				R.string.titleDialog_renameFolder,
				view,
				R.string.dialog_ok,
				null,
				R.string.dialog_cancel,
				new AlertDialogHelper.AlertDialogListener() {

					@Override
					public void onPositive(DialogInterface dialog) {

						try {
							// The node is the one the dialog opened for, even when a resume in
							// between has sorted the list again.
							FileManager.getInstance().renameFile(selectedNode,
									edittextFilename.getText().toString());

							adapter.notifyDataSetChanged();
						} catch (Exception e) {
							e.printStackTrace();
							AlertDialogHelper.showAlertDialog(getActivity(),
									R.string.titleDialog_renameFolder,
									R.string.err_canNotRename,
									R.string.dialog_ok,
									null, null, null);
						}

						dialog.dismiss();
					}
				}
		);

		return true;
	}

	/**
	 * Handle the remove file AND remove folder buttons in node menu:
	 * remove a file or folder
	 *
	 * @return whether to perform or handle this button
	 */
	private boolean onContextItemSelectedRemoveNode() {
		final int selectedIndex = adapter.getSelectedPosition();
		final FileNode selectedNode = adapterNodeList.get(selectedIndex);

		int titleId = R.string.titleDialog_deleteFile;
		int messageId = R.string.messageDialog_deleteFile;
		if (selectedNode instanceof FolderNode) {
			titleId = R.string.titleDialog_deleteFolder;
			messageId = R.string.messageDialog_deleteFolder;
		}

		AlertDialogHelper.showAlertDialog(getActivity(),
				titleId,
				messageId,
				R.string.dialog_ok,
				null,
				R.string.dialog_cancel,
				new AlertDialogHelper.AlertDialogListener() {

					@Override
					public void onPositive(DialogInterface dialog) {
						try {
							FileManager.getInstance().deleteFile(selectedNode);

							// The node is removed by object, not by index, so an earlier list
							// change cannot remove a different entry.
							adapterNodeList.remove(selectedNode);
							adapter.notifyDataSetChanged();

						} catch (Exception e) {
							e.printStackTrace();
						}
						dialog.dismiss();
					}
				}
		);

		return true;
	}

	/**
	 * Handle the copy file AND copy folder buttons in node menu:
	 * adds the node to the selected list and marks the list for copying
	 *
	 * @return whether to perform or handle this button
	 */
	private boolean onContextItemSelectedCopyNode() {
		final int selectedIndex = adapter.getSelectedPosition();

		FileManager fileManager = FileManager.getInstance();
		FileNode selectedNode = adapterNodeList.get(selectedIndex);

		// Add to selected list
		List<FileNode> selectedNodes = fileManager.getSelectedNodes();
		// A selection list is created when none exists, and the node is added only once. Every
		// node already checked is copied together with this one.
		if (selectedNodes == null) {
			selectedNodes = new ArrayList<FileNode>();
			fileManager.setSelectedNodes(selectedNodes);
		}
		if (selectedNodes != null && !selectedNodes.contains(selectedNode)) {
			selectedNodes.add(selectedNode);
		}

		fileManager.setSelectedCopyNodes(fileManager.getSelectedNodes());
		fileManager.setSelectedMoveNodes(null);
		fileManager.setSelectedNodes(null);

		adapter.notifyDataSetChanged();

		AlertDialogHelper.toast(getActivity(),
				String.format(getResources().getString(R.string.messageToast_selectedCount),
						fileManager.getSelectedCopyNodes().size()));
		return true;
	}

	/**
	 * Handle the move file AND move folder buttons in node menu:
	 * adds the node to the selected list and marks the list for moving
	 *
	 * @return whether to perform or handle this button
	 */
	private boolean onContextItemSelectedMoveNode() {
		final int selectedIndex = adapter.getSelectedPosition();

		FileManager fileManager = FileManager.getInstance();
		FileNode selectedNode = adapterNodeList.get(selectedIndex);

		// Add to selected list
		List<FileNode> selectedNodes = fileManager.getSelectedNodes();
		// The same rule as copy applies: any checked nodes move along with the clicked node.
		if (selectedNodes == null) {
			selectedNodes = new ArrayList<FileNode>();
			fileManager.setSelectedNodes(selectedNodes);
		}
		if (selectedNodes != null && !selectedNodes.contains(selectedNode)) {
			selectedNodes.add(selectedNode);
		}

		fileManager.setSelectedMoveNodes(fileManager.getSelectedNodes());
		fileManager.setSelectedCopyNodes(null);
		fileManager.setSelectedNodes(null);

		adapter.notifyDataSetChanged();

		AlertDialogHelper.toast(getActivity(),
				String.format(getResources().getString(R.string.messageToast_selectedCount),
						fileManager.getSelectedMoveNodes().size()));

		return true;
	}

	/**
	 * Handle the get node info button in node menu:
	 * shows counts, size, date and parent path of the node(s)
	 *
	 * @return whether to perform or handle this button
	 */
	private boolean onContextItemSelectedNodeInfo() {
		FileManager fileManager = FileManager.getInstance();

		final int selectedIndex = adapter.getSelectedPosition();
		final FileNode selectedNode = adapterNodeList.get(selectedIndex);

		// If selected node is not selected , add to selected list
		List<FileNode> selectedNodes = fileManager.getSelectedNodes();
		// The clicked node joins the selection only when a multi-selection already exists.
		// Otherwise information for this node alone is shown.
		if (selectedNodes != null && selectedNodes.size() > 0) {
			if (!selectedNodes.contains(selectedNode)) {
				selectedNodes.add(selectedNode);
			}
		}

		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_fileinfo, null);

		int titleId;
		if (selectedNodes != null && selectedNodes.size() > 0) {
			// if more than one nodes were selected : Folder count + File count
			int[] filesCount = fileManager.getDeepChildCount(selectedNodes);
			view.findViewById(R.id.layoutFolderCount).setVisibility(View.VISIBLE);
			view.findViewById(R.id.layoutFileCount).setVisibility(View.VISIBLE);
			view.findViewById(R.id.layoutModifiedDate).setVisibility(View.GONE);

			titleId = R.string.dialogFileFolderInfo_Title;
			((ImageView) view.findViewById(R.id.fileinfo_Icon)).setImageResource(R.drawable.folder);
			((TextView) view.findViewById(R.id.fileinfo_Name)).setText(String.format(
					getResources().getString(R.string.dialogFileFolderInfo_Multititle),
					selectedNodes.size()));
			((TextView) view.findViewById(R.id.fileinfo_folderCount)).setText(String.format(
					getResources().getString(R.string.dialogFileFolderInfo_folderCountUnit),
					filesCount[0]));
			((TextView) view.findViewById(R.id.fileinfo_fileCount)).setText(String.format(
					getResources().getString(R.string.dialogFileFolderInfo_fileCountUnit),
					filesCount[1]));
			((TextView) view.findViewById(R.id.fileinfo_size)).setText(String.format(
					getResources().getString(R.string.dialogFileFolderInfo_SizeUnit),
					filesCount[2]));

		} else {
			if (selectedNode instanceof FolderNode) {
				// If a folder selected : Folder cout + File count
				int[] filesCount = fileManager.getDeepChildCount((FolderNode) selectedNode);
				view.findViewById(R.id.layoutFolderCount).setVisibility(View.VISIBLE);
				view.findViewById(R.id.layoutFileCount).setVisibility(View.VISIBLE);
				view.findViewById(R.id.layoutModifiedDate).setVisibility(View.VISIBLE);

				titleId = R.string.dialogFolderInfo_Title;
				File selectedFile = new File(selectedNode.getAbsolutePath());
				((ImageView) view.findViewById(R.id.fileinfo_Icon)).setImageResource(
						R.drawable.folder);
				((TextView) view.findViewById(R.id.fileinfo_Name)).setText(selectedNode.getName());
				((TextView) view.findViewById(R.id.fileinfo_folderCount)).setText(
						String.format(
								getResources().getString(R.string.dialogFileFolderInfo_folderCountUnit),
								filesCount[0]));
				((TextView) view.findViewById(R.id.fileinfo_fileCount)).setText(
						String.format(
								getResources().getString(R.string.dialogFileFolderInfo_fileCountUnit),
								filesCount[1]));
				((TextView) view.findViewById(R.id.fileinfo_size)).setText(
						String.format(
								getResources().getString(R.string.dialogFileFolderInfo_SizeUnit),
								filesCount[2]));
				((TextView) view.findViewById(R.id.fileinfo_modifiedDate)).setText(
						format.format(selectedFile.lastModified()));

			} else {
				// If a file selected : Modified date + Size
				view.findViewById(R.id.layoutFolderCount).setVisibility(View.GONE);
				view.findViewById(R.id.layoutFileCount).setVisibility(View.GONE);
				view.findViewById(R.id.layoutModifiedDate).setVisibility(View.VISIBLE);

				titleId = R.string.dialogFileInfo_Title;
				File selectedFile = new File(selectedNode.getAbsolutePath());
				((ImageView) view.findViewById(R.id.fileinfo_Icon)).setImageResource(
						R.drawable.document);
				((TextView) view.findViewById(R.id.fileinfo_Name)).setText(selectedNode.getName());
				((TextView) view.findViewById(R.id.fileinfo_size)).setText(
						String.format(
								getResources().getString(R.string.dialogFileFolderInfo_SizeUnit),
								selectedFile.length()));
				((TextView) view.findViewById(R.id.fileinfo_modifiedDate)).setText(
						format.format(selectedFile.lastModified()));
			}
		}
		((TextView) view.findViewById(R.id.fileinfo_path)).setText(selectedNode.getParent().getPath());

		AlertDialogHelper.showCustomAlertDialog(getActivity(),
				titleId,
				view,
				R.string.dialog_ok,
				null,
				null,
				null
		);

		return true;
	}

	/**
	 * Handle setting starting document button in node menu:
	 *
	 * @return whether to perform or handle this button
	 */
	private boolean onContextItemSelectedSetStartDocument() {
		int selectedIndex = adapter.getSelectedPosition();
		final FileNode selectedNode = adapterNodeList.get(selectedIndex);

		AlertDialogHelper.showAlertDialog(getActivity(),
				R.string.titleDialog_selectStartDocument,
				R.string.messageDialog_selectStartDocument,
				R.string.dialog_ok,
				null,
				R.string.dialog_cancel,
				new AlertDialogHelper.AlertDialogListener() {

					@Override
					public void onPositive(DialogInterface dialog) {

						WikiMindConfig config = WikiMindConfig.getInstance();
						// The tree path is stored. onResume resolves it again with getNodeByPath,
						// so renaming or moving the node breaks the link.
						config.setStartDocument(selectedNode.getPath());
						config.savePreferences();

						dialog.dismiss();
					}
				}
		);
		return true;
	}

	/**
	 * Handle encrypting file button in node menu. If it is already encrypted, let user decrypt
	 *
	 * @return whether to perform or handle this button
	 */
	private boolean onContextItemSelectedEncryptFile() {
		int selectedIndex = adapter.getSelectedPosition();
		final FileNode selectedNode = adapterNodeList.get(selectedIndex);

		final View dialogView = getActivity().getLayoutInflater().inflate(
				R.layout.dialog_encryption, null);
		// The permanent-decrypt checkbox is hidden for both encryption and decryption from the
		// node menu. Only the open-document password dialog shows it.
		dialogView.findViewById(R.id.checkDecrypt).setVisibility(View.GONE);

		if (selectedNode.getEncrypted()) {
			// If the selected node has been already encrypted, show decryption dialog
			AlertDialogHelper.showCustomAlertDialog(getActivity(),
					R.string.titleDialog_decryptFile,
					dialogView,
					R.string.dialog_ok,
					null,
					R.string.dialog_cancel,
					new AlertDialogHelper.AlertDialogListener() {

						@Override
						public void onPositive(DialogInterface dialog) {
							// The input dialog is closed first, so the result alerts appear on
							// their own.
							dialog.dismiss();

							String password =
									((EditText) dialogView.findViewById(R.id.encryptionPassword)).getText().toString();
							if (password == null || password.length() == 0) {
								AlertDialogHelper.showAlertDialog(getActivity(),
										R.string.titleDialog_decryptFile,
										R.string.messageDialog_decryptFile_nopassword,
										R.string.dialog_ok,
										null, null, null);
							} else {
								FileManager fileManager = FileManager.getInstance();
								try {
									boolean isPasswordConfirmed = false;

									// A node whose parent is encrypted cannot be decrypted on its
									// own here. Only a warning is shown and nothing changes.
									if (selectedNode.isParentEncrypted()) {
										// Check if parent is encrypted.
										// If parent is encrypted, disable this this document.
										AlertDialogHelper.showAlertDialog(getActivity(),
												R.string.warning_titleWarning,
												R.string.warning_parentEncrypted,
												R.string.dialog_ok,
												null,
												null, null);

									} else {
										if (selectedNode instanceof FolderNode) {
											isPasswordConfirmed = decryptFolder(
													(FolderNode) selectedNode, password);
										} else {
											isPasswordConfirmed = decryptDocument(
													selectedNode, password);
										}

										if (!isPasswordConfirmed) {
											AlertDialogHelper.showAlertDialog(getActivity(),
													R.string.titleDialog_decryptFile,
													R.string.messageDialog_decryptFile_wrongpassword,
													R.string.dialog_ok,
													null,
													null,
													null);
										} else {
											selectFolder(fileManager.getCurrentFolder());
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
									AlertDialogHelper.showAlertDialog(getActivity(),
											R.string.titleDialog_decryptFile,
											R.string.messageDialog_decryptFile_failed,
											R.string.dialog_ok,
											null, null, null);
								}
							}
						}
					}
			);
		} else {
			// If the selected node was not encrypted before, show encryption dialog
			AlertDialogHelper.showCustomAlertDialog(getActivity(),
					R.string.titleDialog_encryptFile,
					dialogView,
					R.string.dialog_ok,
					null,
					R.string.dialog_cancel,
					new AlertDialogHelper.AlertDialogListener() {

						@Override
						public void onPositive(DialogInterface dialog) {
							FileManager fileManager = FileManager.getInstance();
							String password =
									((EditText) dialogView.findViewById(R.id.encryptionPassword)).getText().toString();
							if (password == null || password.length() == 0) {
								AlertDialogHelper.showAlertDialog(getActivity(),
										R.string.titleDialog_encryptFile,
										R.string.messageDialog_encryptFile_nopassword,
										R.string.dialog_ok,
										null, null, null);

							} else {
								try {
									selectedNode.setPassword(password);
									selectedNode.setEncrypted(true);
									if (selectedNode instanceof FolderNode) {
										// A folder encrypted with its own password is no longer
										// marked as protected through its parent.
										selectedNode.setParentEncrypted(false);
										fileManager.encryptFolder((FolderNode) selectedNode);
									} else {
										// A node that was encrypted and then decrypted has no
										// content in memory. The encrypted flag is cleared so
										// readFile reads the plain file, and the password and flag
										// are restored before the encrypted save. Doing these
										// steps in another order would read or save the wrong
										// form.
										if (selectedNode.getContent() == null) {
											// If the FileNode has been once encrypted and decrypted,
											// it has no content. So read it from physical file.
											String tempPassword = selectedNode.getPassword();
											selectedNode.setEncrypted(false);
											fileManager.readFile(selectedNode, false);
											selectedNode.setPassword(tempPassword);
											selectedNode.setEncrypted(true);
										}

										fileManager.saveFile(selectedNode, false);
									}
									// Refresh UI
									selectFolder(fileManager.getCurrentFolder());

								} catch (Exception e) {
									e.printStackTrace();
									AlertDialogHelper.showAlertDialog(getActivity(),
											R.string.titleDialog_encryptFile,
											R.string.messageDialog_encryptFile_failed,
											R.string.dialog_ok,
											null, null, null);
								}
							}

							// The password is cleared after every attempt, including empty input
							// and failure, so it never stays on the node after this dialog.
							selectedNode.setPassword(null);
							dialog.dismiss();
						}
					}
			);
		}

		return true;
	}

	/**
	 * Initializes most of the main fragment NOT within fragment persistence
	 */
	protected void init() {
		listener = new BrowserFragmentListener();

		initView();

		adapterNodeList = new ArrayList<FileNode>();

		adapter = new NodeListAdapter(getActivity(), R.layout.view_item_browsernode,
				adapterNodeList, listener);

		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		mRecyclerviewNodeList.setLayoutManager(layoutManager);
		mRecyclerviewNodeList.setAdapter(adapter);

		FileManager fileManager = null;
		WikiMindConfig config = WikiMindConfig.getInstance();

		// Non-persistent fragments in-code initialization
		fileManager = FileManager.getInstance();
		// This is a placeholder until selectFolder(root) below sets the real path.
		mTextviewCurrentPath.setText("/");

		// The release note is written only on the first start of a version, while getExecuteOnce
		// is still false. Any failure below is swallowed, and the release note is simply left out.
		if (!config.getExecuteOnce()) {
			// Register release note as a document
			try {
				File releaseNote = new File(fileManager.getBaseDir().getAbsolutePath() +
						"/" + getResources().getString(R.string.sampleDocument_dest) +
						" v" + getResources().getString(R.string.app_version) + ".txt");

				// An existing node with the same name is deleted first, so the copy replaces it
				// and no duplicate is added.
				FileNode deleteNode = fileManager.getNodeByPath("/" + releaseNote.getName());
				if (deleteNode != null) {
					fileManager.deleteFile(deleteNode);
				}

				// Copy release note
				InputStream is =
						getActivity().getAssets().open(getResources().getString(R.string.sampleDocument));
				if (is != null) {
					byte[] buffer = new byte[1024];
					int count;
					FileOutputStream os = new FileOutputStream(releaseNote);
					// read returns -1 only at the end of the stream. A read of 0 bytes just loops
					// again.
					while ((count = is.read(buffer)) >= 0) {
						os.write(buffer, 0, count);
					}
					os.close();
					is.close();
				}

				FileNode node = new FileNode();
				// The node is built by hand and attached to root, so it appears without a rescan
				// of the folder.
				node.setFileKey(-1);
				node.setAbsolutePath(releaseNote.getAbsolutePath());
				// The node name drops ".txt", for example "name.txt" becomes "name". The tree path
				// keeps the full file name under root.
				node.setName(
						releaseNote.getName().substring(0, releaseNote.getName().length() - 4));
				node.setParent(fileManager.getRootNode());
				node.setPath("/" + releaseNote.getName());
				fileManager.getRootNode().addChild(node);

				getActivity().getPackageName().endsWith(".pro");
			} catch (Exception e) {
			}

		}

		if (fileManager != null) {
			selectFolder(fileManager.getRootNode());
		}
	}

	/**
	 * Initializes the view from an empty parent layout using the fragment's xml
	 * Fetches UI elements from view
	 */
	private void initView() {
		mLayoutCurrentPath = (RelativeLayout) view.findViewById(R.id.currentPathLayout);
		mTextviewCurrentPath = (TextView) view.findViewById(R.id.currentPath);
		mImageviewUpPath = (ImageView) view.findViewById(R.id.gotoParentPath);
		mRecyclerviewNodeList = (RecyclerView) view.findViewById(R.id.nodeList);
		// Without this registration, long presses on the list never reach onContextItemSelected.
		registerForContextMenu(mRecyclerviewNodeList);

		// In search mode the path bar does not respond to taps, so it cannot navigate up.
		if (!searchMode) {
			mLayoutCurrentPath.setOnClickListener(listener);
		}
	}

	/**
	 * Refreshes the node list when the selected nodes have changed
	 */
	@Override
	public void resetNodeSelection() {
		adapter.notifyDataSetChanged();
	}

	/**
	 * Creates a new folder in the current folder and adds it to the node list
	 *
	 * @param foldername name of the new folder
	 * @return the created folder node, or null on failure
	 */
	public FolderNode createNewFolder(String foldername) {
		FileManager fileManager = FileManager.getInstance();
		FolderNode parent = fileManager.getCurrentFolder();
		FolderNode node = null;

		// The name is validated before anything is created on disk. An invalid name only gives a
		// warning, and the method returns null.
		if (!fileManager.checkFilenameAvailable(foldername)) {
			AlertDialogHelper.showAlertDialog(getActivity(),
					R.string.warning_titleWarning,
					R.string.warning_wrongFilename,
					R.string.dialog_ok,
					null, null, null, null, null);
		} else {

			File file;
			try {
				file = fileManager.createNewFolder(parent, foldername);
				if (file == null) {
					AlertDialogHelper.showAlertDialog(getActivity(),
							R.string.warning_titleWarning,
							R.string.err_canNotCreateNewFolder,
							R.string.dialog_ok,
							null, null, null, null, null);
					return null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				AlertDialogHelper.showAlertDialog(getActivity(),
						R.string.warning_titleWarning,
						R.string.err_canNotCreateNewFolder,
						R.string.dialog_ok,
						null, null, null, null, null);
				return null;
			}

			// The new node is found through the parent's children. If it is absent, creation
			// counts as failed even though the folder exists on disk.
			node = (FolderNode) parent.getChild(file.getName(), FileManager.NODETYPE_FOLDER);
			if (node == null) {
				AlertDialogHelper.showAlertDialog(getActivity(),
						R.string.warning_titleWarning,
						R.string.err_canNotCreateNewFolder,
						R.string.dialog_ok,
						null, null, null, null, null);
			} else {
				// Find the position after the last folder in the list
				int i = 0;
				while (i < adapterNodeList.size() &&
						adapterNodeList.get(i) instanceof FolderNode) {
					i++;
				}
				// Insert the new folder before the first file
				if (i < adapterNodeList.size()) {
					adapterNodeList.add(i, node);
				} else {
					adapterNodeList.add(node);
				}
				adapter.notifyDataSetChanged();
			}
		}
		return node;
	}

	/**
	 * Creates a new document in the current folder and adds it to the node list
	 *
	 * @param filename name of the new document
	 * @return the created file node, or null on failure
	 */
	public FileNode createNewFile(String filename) {
		FileManager fileManager = FileManager.getInstance();
		FolderNode parent = fileManager.getCurrentFolder();
		FileNode node = null;

		if (!fileManager.checkFilenameAvailable(filename)) {
			AlertDialogHelper.showAlertDialog(getActivity(),
					R.string.warning_titleWarning,
					R.string.warning_wrongFilename,
					R.string.dialog_ok,
					null, null, null, null, null);
		} else {

			File file;
			try {
				file = fileManager.createNewFile(parent, filename);
				if (file == null) {
					AlertDialogHelper.showAlertDialog(getActivity(),
							R.string.warning_titleWarning,
							R.string.err_canNotCreateNewFile,
							R.string.dialog_ok,
							null, null, null, null, null);
					return null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				AlertDialogHelper.showAlertDialog(getActivity(),
						R.string.warning_titleWarning,
						R.string.err_canNotCreateNewFile,
						R.string.dialog_ok,
						null, null, null, null, null);
				return null;
			}


			// The new file's name has its last four characters, the extension, removed before the
			// lookup. For example, "memo.txt" becomes "memo". This matches how the release note
			// node is named in init.
			node = parent.getChild(file.getName().substring(0, file.getName().length() - 4),
					FileManager.NODETYPE_FILE);
			if (node == null) {
				AlertDialogHelper.showAlertDialog(getActivity(),
						R.string.warning_titleWarning,
						R.string.err_canNotCreateNewFile,
						R.string.dialog_ok,
						null, null, null, null, null);
			} else {
				// New files are appended at the end rather than at their sorted place. The next
				// selectFolder re-sorts the list.
				adapterNodeList.add(node);
				adapter.notifyDataSetChanged();
			}
		}
		return node;
	}

	/**
	 * Gets the document associated with the selected FileNode (from a View)
	 *
	 * @param node clicked FileNode
	 */
	public void selectFile(FileNode node) {
		openDocument(node);
	}

	/**
	 * Opens the selected Document in the ViewerActivityLite through an intent,
	 * asking for a password first when it is encrypted
	 *
	 * @param node document to open
	 */
	public void openDocument(FileNode node) {
		FileManager fileManager = FileManager.getInstance();
		// Opening a document drops any multi-selection.
		fileManager.setSelectedNodes(null);

		try {
			fileManager.isEncrypted(node);
			if (node.getEncrypted()) {
				// With no stored password, a dialog asks for one and opens the document from its
				// callback. With a stored password, it is verified, and a wrong one is cleared.
				if (node.getPassword() == null) {
					// Generate content viewing dialog for password
					contextSelectedNode = node;
					final View dialogView = getActivity().getLayoutInflater().inflate(
							R.layout.dialog_encryption, null);
					AlertDialogHelper.showCustomAlertDialog(getActivity(),
							R.string.titleDialog_decryptFile,
							dialogView,
							R.string.dialog_ok,
							null,
							R.string.dialog_cancel,
							new AlertDialogHelper.AlertDialogListener() {

								@Override
								public void onPositive(DialogInterface dialog) {
									String inputPassword =
											((EditText) dialogView.findViewById(
													R.id.encryptionPassword)).getText().toString();
									boolean checkDecrypt =
											((CheckBox) dialogView.findViewById(R.id.checkDecrypt)).isChecked();

									try {
										// confirmPassword takes only the node, so the typed
										// password is set on the node first. It is reset to null
										// on a mismatch or an exception, so a wrong password does
										// not stay on the node.
										contextSelectedNode.setPassword(inputPassword);
										if (!FileManager.getInstance().confirmPassword(contextSelectedNode)) {
											AlertDialogHelper.showAlertDialog(getActivity(),
													R.string.titleDialog_decryptFile,
													R.string.warning_wrongPasswordDecrypt,
													R.string.dialog_ok,
													null, null, null);
											contextSelectedNode.setPassword(null);
											return;
										}
									} catch (Exception e) {
										e.printStackTrace();
										contextSelectedNode.setPassword(null);
										return;
									}

									openDocument(contextSelectedNode, inputPassword, checkDecrypt);
									dialog.dismiss();
								}

							});

					// Permanent decryption is offered only when the parent is not encrypted. The
					// two-argument openDocument refuses it in that case as well.
					CheckBox checkDecrypt = (CheckBox) dialogView.findViewById(R.id.checkDecrypt);
					if (contextSelectedNode.isParentEncrypted()) {
						checkDecrypt.setEnabled(false);
					} else {
						checkDecrypt.setEnabled(true);
					}
					// The document is opened from the password dialog
					return;

				} else {
					// if the document is encrypted, Confirm that password is correct
					if (!fileManager.confirmPassword(node)) {
						node.setPassword(null);
						AlertDialogHelper.showAlertDialog(getActivity(),
								R.string.warning_titleWarning,
								R.string.warning_wrongPassword,
								R.string.dialog_ok,
								null, null, null);
						return;
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			AlertDialogHelper.showAlertDialog(getActivity(),
					R.string.warning_titleWarning,
					R.string.warning_canNotReadDocument,
					R.string.dialog_ok,
					null, null, null);
			return;
		}

		// This is reached for unencrypted nodes and for encrypted nodes whose stored password was
		// confirmed, which the viewer then reads with.
		openDocument(node, node.getPassword(), false);
	}

	/**
	 * Shows the content of the folder, asking for a password when it is encrypted
	 *
	 * @param node folder to show
	 */
	public void selectFolder(FolderNode node) {
		// In search mode the folder is only stored in the static searchResult, and no navigation
		// happens.
		if (searchMode) {
			searchResult = node;
		} else {
			// Going up to the parent clears the child's password and skips the password check for
			// the parent.
			if (currentFolder != null && node.equals(currentFolder.getParent())) {
				// Go up to Parent
				currentFolder.setPassword(null);

			} else {
				// A setting of 2 skips folder password prompts entirely. A setting of 0 lets an
				// encrypted child with no password take its parent's password first.
				int folderAsk = WikiMindConfig.getInstance().getAskFolderPassword();
				if (node.isEncrypted() && folderAsk != 2) {
					try {
						if (folderAsk == 0 && node.getPassword() == null && node.isParentEncrypted()) {
							node.setPassword(node.getParent().getPassword());
						}

						if (node.getPassword() == null) {
							// Without a password, this only shows R.string.nyi and returns, so the
							// current folder and list stay unchanged.
							setContextSelectedNode(node);
							AlertDialogHelper.showAlertDialog(getActivity(),
									R.string.titleDialog_decryptFile,
									R.string.nyi,
									R.string.dialog_ok,
									null, null, null);
							return;
						} else {
							// When folder is encrypted, confirm that password is correct
							if (!FileManager.getInstance().confirmPassword(node)) {
								node.setPassword(null);
								AlertDialogHelper.showAlertDialog(getActivity(),
										R.string.warning_titleWarning,
										R.string.warning_wrongPassword,
										R.string.dialog_ok,
										null, null, null, null, null);
								return;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}
				}
			}

			// The field is updated first. A failure in setCurrentNode is only printed, and the
			// list is still replaced.
			currentFolder = node;
			try {
				FileManager fileManager = FileManager.getInstance();
				fileManager.setCurrentNode(node);
				fileManager.setSelectedNodes(null);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Replace adapter nodelist
			List<FileNode> fileNodeList = node.getChildren();
			// This sorts the list that getChildren returns in place. addAll copies the elements
			// into adapterNodeList, so later edits to the adapter list do not change the node's
			// children. createNewFolder relies on folders coming first in this order.
			Collections.sort(fileNodeList, new NodeComparator.CommonComparator());
			adapterNodeList.clear();
			adapterNodeList.addAll(fileNodeList);
			adapter.notifyDataSetChanged();

			mTextviewCurrentPath.setText(node.getPath());
		}
	}

	public void setContextSelectedNode(FileNode node) {
		contextSelectedNode = node;
	}

	/**
	 * Opens the document in the ViewerActivityLite, decrypting it first when requested
	 *
	 * @param node         document to open
	 * @param password     password of the document
	 * @param checkDecrypt whether the document should be decrypted permanently
	 */
	private void openDocument(FileNode node, String password, boolean checkDecrypt) {
		FileManager fileManager = FileManager.getInstance();
		if (node.isEncrypted()) {
			node.setPassword(password);
			if (checkDecrypt) {
				try {
					// Permanent decryption happens only when the password checks out, and the viewer
					// then opens unless the decryption fails.
					if (fileManager.confirmPassword(node)) {
						if (node.isParentEncrypted()) {
							AlertDialogHelper.showAlertDialog(getActivity(),
									R.string.warning_titleWarning,
									R.string.warning_parentEncrypted,
									R.string.dialog_ok,
									null, null, null);
							return;
						}
						fileManager.readFile(node, false);
						node.setPassword(null);
						node.setEncrypted(false);
						fileManager.saveFile(node, false);

						// Re-encrypt with the parent's password when the parent is encrypted
						if (node.getParent().isEncrypted()) {
							WikiMindDao dao = WikiMindDao.getInstance();
							dao.open();
							String parentPassword = dao.getParentPassword(node);
							dao.close();
							node.setPassword(parentPassword);
							node.setEncrypted(true);
							node.setParentEncrypted(true);
							fileManager.saveFile(node, false);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					AlertDialogHelper.showAlertDialog(getActivity(),
							R.string.titleDialog_decryptFile,
							R.string.messageDialog_decryptFile_failed,
							R.string.dialog_ok,
							null, null, null);
					return;
				}
			}
			Intent intent = new Intent(getActivity(), ViewerActivityLite.class);
			// The viewer receives the node's path within the wiki tree, not its absolute file
			// path.
			intent.putExtra("com.galtetor.wikimind.NOTEURL", node.getPath());
			intent.putExtra("com.galtetor.wikimind.OPENNEW", true);
			startActivity(intent);
		} else {
			Intent intent = new Intent(getActivity(), ViewerActivityLite.class);
			intent.putExtra("com.galtetor.wikimind.NOTEURL", node.getPath());
			intent.putExtra("com.galtetor.wikimind.OPENNEW", true);
			startActivity(intent);
		}
	}

	/**
	 * Decrypts a document with the given password
	 *
	 * @return true when the password was correct
	 */
	private boolean decryptDocument(FileNode node, String password) throws IOException, SQLException {
		boolean result = false;
		FileManager fileManager = FileManager.getInstance();
		node.setPassword(password);
		if (fileManager.confirmPassword(node)) {
			fileManager.readFile(node, false);
			node.setPassword(null);
			node.setEncrypted(false);
			fileManager.saveFile(node, false);

			// Re-encrypt with the parent's password when the parent is encrypted
			if (node.getParent().isEncrypted()) {
				WikiMindDao dao = WikiMindDao.getInstance();
				dao.open();
				String parentPassword = dao.getParentPassword(node);
				dao.close();
				node.setPassword(parentPassword);
				node.setEncrypted(true);
				node.setParentEncrypted(true);
				fileManager.saveFile(node, false);
			}
			result = true;
		}
		return result;
	}

	/**
	 * Decrypts a folder with the given password
	 *
	 * @return true when the password was correct
	 */
	private boolean decryptFolder(FolderNode node, String password) throws IOException, SQLException {
		boolean result = false;
		FileManager fileManager = FileManager.getInstance();
		node.setPassword(password);
		if (fileManager.confirmPassword(node)) {
			// The order matters here: decrypt with the node's own password, then clear it. If the
			// parent is encrypted, the node is encrypted again with the parent's stored password
			// and marked as parent-encrypted, so it stays protected under that parent.
			fileManager.decryptFolder(node);
			node.setPassword(null);
			node.setEncrypted(false);

			// Re-encrypt with the parent's password when the parent is encrypted
			if (node.getParent().isEncrypted()) {
				WikiMindDao dao = WikiMindDao.getInstance();
				dao.open();
				String parentPassword = dao.getParentPassword(node);
				dao.close();
				node.setPassword(parentPassword);
				node.setEncrypted(true);
				node.setParentEncrypted(true);
				fileManager.encryptFolder(node);
			}
			result = true;
		}
		return result;
	}

	/**
	 * Listener class for node selection, path clicks and file copy results of this fragment
	 */
	private class BrowserFragmentListener
			implements NodeListAdapter.NodeSelectListener, View.OnClickListener,
			FileCopyTask.FileCopyTaskListener {

		/**
		 * Open the folder if FolderNode is selected, otherwise open document
		 *
		 * @param node selected FileNode
		 */
		@Override
		public void onNodeExecute(FileNode node) {
			if (node instanceof FolderNode) {
				selectFolder((FolderNode) node);
			} else {
				selectFile(node);
			}
		}

		@Override
		public void onNodeSelect(FileNode node) {
			// Add to the list of selected
			FileManager fileManager = FileManager.getInstance();
			List<FileNode> selectedNodes = fileManager.getSelectedNodes();
			if (selectedNodes == null) {
				selectedNodes = new ArrayList<FileNode>();
				fileManager.setSelectedNodes(selectedNodes);
			}
			// There is no duplicate check here, so the adapter must not report the same node
			// selected twice.
			selectedNodes.add(node);
		}

		@Override
		public void onNodeDeselect(FileNode node) {
			FileManager fileManager = FileManager.getInstance();
			List<FileNode> selectedNodes = fileManager.getSelectedNodes();
			// With no selection there is nothing to remove, so the call is ignored.
			if (selectedNodes == null || selectedNodes.size() == 0) {
				// exception case
			} else {
				// Remove from the list of selected
				selectedNodes.remove(node);
			}
		}

		@Override
		public void onClick(View view) {
			int id = view.getId();
			FileManager fileManager = FileManager.getInstance();

			switch (id) {
				case R.id.currentPathLayout:
					FolderNode currentFolder = fileManager.getCurrentFolder();
					// Root has no parent, so tapping the path at root does nothing. The parent is
					// assumed to be a FolderNode.
					if (currentFolder.getParent() != null) {
						selectFolder((FolderNode) currentFolder.getParent());
					}
			}
		}

		@Override
		public void onFileCopySuccess(FolderNode folderNode) {
			// After a copy or move, the folder that FileCopyTask reports is reloaded.
			selectFolder(folderNode);
			return;
		}
	}
}
