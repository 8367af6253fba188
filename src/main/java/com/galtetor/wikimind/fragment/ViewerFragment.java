/*
 * Shows one note as HTML in a WebView and handles the viewer's menu and the link actions of the
 * page. onCreateView resolves the note from the launching intent's path and open-new extras
 * through the activity's FileManager, and onStart parses it with ContentManager and renders it
 * with HtmlConverter when the note is flagged for refresh. Each note opened from here starts a new
 * instance of the same activity with those extras, and the FileManager's link list supplies
 * backward and forward. The fragment registers itself with one web view client shared by all
 * viewers, so link callbacks go to the most recently resumed viewer.
 */
package com.galtetor.wikimind.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtetor.wikimind.activity.EditorActivity;
import com.galtetor.wikimind.activity.HelpTabActivity;
import com.galtetor.wikimind.activity.SettingsActivity;
import com.galtetor.wikimind.activity.WikiMindActivity;
import com.galtetor.wikimind.adapter.TocListAdapter;
import com.galtetor.wikimind.content.ContentManager;
import com.galtetor.wikimind.content.FileManager;
import com.galtetor.wikimind.content.HtmlConverter;
import com.galtetor.wikimind.database.WikiMindDao;
import com.galtetor.wikimind.lib.R;
import com.galtetor.wikimind.model.FileNode;
import com.galtetor.wikimind.model.WikiMindConfig;
import com.galtetor.wikimind.model.WikiText;
import com.galtetor.wikimind.util.AlertDialogHelper;
import com.galtetor.wikimind.util.Logger;
import com.galtetor.wikimind.widget.WikiMindWebViewClient;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;

public class ViewerFragment extends Fragment implements WikiMindWebViewClient.WikiMindWebViewListener {

	/**
	 * Request code passed to startActivityForResult when the editor is opened from the edit menu
	 * item.
	 */
	public final static int RESULT_CONTENT = 1;
   /**
    * Static, so every viewer shares this one formatter; it is used only for the modified date in
    * the file info dialog.
    */
   protected static SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
   /**
    * One client for the whole process; onResume rebinds it to the resumed activity and fragment
    * before attaching it to this WebView.
    */
   private static WikiMindWebViewClient webViewClient = null;
   static {
      webViewClient = new WikiMindWebViewClient();
   }
   
   private Activity activity;

   private WebView mWebView;

   private View view;

   /**
    * Note shown by this viewer, resolved in readIntent; null when the intent or the note path is
    * missing.
    */
   private FileNode node;
   
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // Inflated first because initView looks up the WebView inside this view.
      view = inflater.inflate(R.layout.fragment_viewer, container, false);      
      
      init();
      
      // The boolean result is not used; when reading the file throws, an alert is shown but node
      // stays set, so the branches below still run.
      readIntent();
      // With no note for the intent there is nothing to show, and the viewer closes. Empty
      // notes, or the always-open-in-editor setting, go straight to the editor on top of this
      // viewer.
      if (node == null) {
         getActivity().finish();
      }
      else if (node.getContent()==null || node.getContent().length()==0 || ((WikiMindActivity)getActivity()).getConfig().getAlwaysOpenInEditor()==true) {
         // new note or always open in editor, goto editor mode
         Intent intent = new Intent(getActivity(), EditorActivity.class);
         // The intent carries no extras, and the viewer activity is not finished, so it stays
         // beneath the editor.
         startActivity(intent);
      }
      
      return view;
   }

   @Override
   public void onAttach(Context activity) {
      super.onAttach(activity);
      this.activity = (Activity)activity;
   }

   @Override
   public void onStart() {
      super.onStart();
      
      WikiMindConfig config = ((WikiMindActivity)getActivity()).getConfig();
      config.addListener(new HtmlConverter());
      
      // Renders only when flagged: readIntent sets the flag and finishViewer sets it on the note
      // stepped back to; clearing it afterwards stops the page reloading each time the fragment
      // restarts.
      if (node != null && node.needRefresh()) {
         ContentManager cmgr = ContentManager.getInstance();
         List<WikiText> parsed = cmgr.parseContent(node);
         
         DisplayMetrics metrics = new DisplayMetrics();
         getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
         // The width is passed in density-independent pixels, truncated by the cast: 1080 px at
         // density 3.0 gives 360, and 1440 px at 3.5 gives 411.
         String htmlDoc = HtmlConverter.convert(node.getContent(), parsed, getActivity(), (int)(metrics.widthPixels/metrics.density));
         // The HTML is given as a string with no base or history URL.
         mWebView.loadDataWithBaseURL(null, htmlDoc, "text/html", "utf-8", null);
         node.setRefresh(false);
      }
   }
   
   @Override
   public void onResume() {
      super.onResume();
      // The client is static and shared, so it must be pointed back at this activity and fragment
      // each time this viewer resumes, or callbacks would reach an older viewer.
      webViewClient.setContext(getActivity(), this);
      mWebView.setWebViewClient(webViewClient);
      // JavaScript is needed for the contents menu, which scrolls by calling the page's gotoLink
      // function through a javascript: URL.
      mWebView.getSettings().setJavaScriptEnabled(true);

      FileManager fmgr =((WikiMindActivity)getActivity()).getFileManager();
      try {
         // Makes this note the FileManager's current node again after returning from a viewer that
         // was stacked on top; failures are only printed.
         fmgr.setCurrentNode(node);
      }
      catch (Exception e) {
         e.printStackTrace();
      }
      if (fmgr.getGotoBrowser() == true || fmgr.getGotoHome() == false) {
      }
   }
   
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      int itemId = item.getItemId();
      {
         // Each viewer menu id maps to its handler; any other id gives false so the event is
         // passed on as unhandled.
         return (itemId == R.id.viewer_menu_backward ? onOptionsItemSelectedBackward() :
                 itemId == R.id.viewer_menu_forward ? onOptionsItemSelectedForward() : 
                 itemId == R.id.viewer_menu_save ? onOptionsItemSelectedSave() :
                 itemId == R.id.viewer_menu_edit ? onOptionsItemSelectedEdit() :
                 itemId == R.id.viewer_menu_search ? onOptionsItemSelectedSearch() : 
                 itemId == R.id.viewer_menu_toc ? onOptionsItemSelectedToc() : 
                 itemId == R.id.viewer_menu_encrypt ? onOptionsItemSelectedEncrypt() :
                 itemId == R.id.viewer_menu_startdoc ? onOptionsItemSelectedStartDoc() : 
                 itemId == R.id.viewer_menu_fileinfo ? onOptionsItemSelectedFileInfo() :
                 itemId == R.id.viewer_menu_settings ? onOptionsItemSelectedSettings() :
                 itemId == R.id.viewer_menu_help ? onOptionsItemSelectedHelp() :                 
                 false);
      }
   }
   
   /**
    * Leaves only when the FileManager reports a previous link node; otherwise nothing happens, but
    * the event is still consumed.
    */
   public boolean onOptionsItemSelectedBackward() {
      FileManager fmgr = ((WikiMindActivity)getActivity()).getFileManager();
      if (fmgr.isPrevLinkNode() == true) {
         finishViewer();
      }
      
      return true;
   }

   public boolean onOptionsItemSelectedForward() {
      FileManager fmgr = ((WikiMindActivity)getActivity()).getFileManager();
      if (fmgr.isNextLinkNode() == true) {
         FileNode nextNode = fmgr.getNextLinkNode();
         // Opens the next note in a new instance of this activity; the open-new flag is false so
         // readIntent does not append it to the link list again.
         Intent intent = new Intent(getActivity(), getActivity().getClass());
         intent.putExtra("com.galtetor.wikimind.NOTEURL", nextNode.getPath());
         intent.putExtra("com.galtetor.wikimind.OPENNEW", false);
         getActivity().startActivity(intent);
      }
      return true;
   }

   /**
    * Returns false when saving throws, so the menu event is then treated as unhandled; the user is
    * told that the note was not saved.
    */
   public boolean onOptionsItemSelectedSave() {
      // Stays false unless saveFile returns without throwing.
      boolean result = false;
      FileManager fmgr = ((WikiMindActivity)getActivity()).getFileManager();
      try {
         fmgr.saveFile(node, true);
         result = true;
      } catch (Exception e) {
         e.printStackTrace();
         AlertDialogHelper.showAlertDialog(getActivity(), R.string.warning_titleWarning, R.string.err_canNotSaveDocument, R.string.dialog_ok, null, null, null);
      }

      return result;
   }

   public boolean onOptionsItemSelectedEdit() {
      Intent intent = new Intent(getActivity(), EditorActivity.class);
      startActivityForResult(intent, RESULT_CONTENT);      
      return true;
   }

   public boolean onOptionsItemSelectedSearch() {
      // Only shows a toast; no search is made, but the event is consumed.
      Logger.toast(getActivity(), R.string.nyi);
      return true;
   }

   public boolean onOptionsItemSelectedToc() {
      View tocView = getActivity().getLayoutInflater().inflate(R.layout.dialog_viewer_toc, null);
      // The dialog is created before the adapter so the selection listener can dismiss it.
      final Dialog dialog = AlertDialogHelper.showCustomAlertDialog(getActivity(), R.string.menuViewer_toc, tocView, null, null, R.string.dialog_cancel, null);
      
      RecyclerView tocList = (RecyclerView) tocView.findViewById(R.id.tocList);
      tocList.setLayoutManager(new LinearLayoutManager(getActivity()));
      
      // Names come from HtmlConverter's static list, filled by the last convert call, which is why
      // finishViewer forces a re-render when stepping back.
      List<String> linkNames = HtmlConverter.getInternalLinkName();
      TocListAdapter tocAdapter = new TocListAdapter(getActivity(), R.layout.view_item_toc, linkNames, new TocListAdapter.TocSelectListener() {
         public void onTocSelect(int position, String itemText) {
            // The selected position is handed unchanged to the page script, which scrolls to that
            // link.
            mWebView.loadUrl("javascript:gotoLink("+position+")");
            dialog.dismiss();
         }
      });
      tocList.setAdapter(tocAdapter);
      tocAdapter.notifyDataSetChanged();
      
      return true;
   }
   
   public boolean onOptionsItemSelectedEncrypt() {
      // Toggles by the note's current state; the helper dialogs ask for the password and do the
      // encryption or decryption.
      if (node.getEncrypted()) {
         AlertDialogHelper.showDecryptDocumentDialog(getActivity(), node);
      }
      else { // encrypt current document
         AlertDialogHelper.showEncryptDocumentDialog(getActivity(), node);
      }
      return true;
   }

   public boolean onOptionsItemSelectedStartDoc() {
      WikiMindConfig config = ((WikiMindActivity)getActivity()).getConfig();
      // Stores this note's path as the start document and persists it at once.
      config.setStartDocument(node.getPath());
      config.savePreferences();
      return true;
   }

   public boolean onOptionsItemSelectedFileInfo() {
      View dlgFileInfo = getActivity().getLayoutInflater().inflate(R.layout.dialog_fileinfo,null);
      // Folder and file counts are hidden because the dialog describes a single document; the
      // modified-date row is shown instead.
      dlgFileInfo.findViewById(R.id.layoutFolderCount).setVisibility(View.GONE);
      dlgFileInfo.findViewById(R.id.layoutFileCount).setVisibility(View.GONE);
      dlgFileInfo.findViewById(R.id.layoutModifiedDate).setVisibility(View.VISIBLE);

      // For a path with no file, java.io.File gives 0 for both length and lastModified, and the
      // dialog shows those values.
      File file = new File(node.getAbsolutePath());
      
      ((ImageView)dlgFileInfo.findViewById(R.id.fileinfo_Icon)).setImageResource(R.drawable.document);
      ((TextView)dlgFileInfo.findViewById(R.id.fileinfo_Name)).setText(node.getName());
      ((TextView)dlgFileInfo.findViewById(R.id.fileinfo_size)).setText(String.format(getResources().getString(R.string.dialogFileFolderInfo_SizeUnit), file.length()));
      ((TextView)dlgFileInfo.findViewById(R.id.fileinfo_modifiedDate)).setText(format.format(file.lastModified()));
      ((TextView)dlgFileInfo.findViewById(R.id.fileinfo_path)).setText(node.getParent().getPath());         
 
      AlertDialogHelper.showCustomAlertDialog(getActivity(), R.string.dialogFileInfo_Title, dlgFileInfo, 
            R.string.dialog_ok, null, null, null);

      return true;
   }

   public boolean onOptionsItemSelectedSettings() {
      Intent intent = new Intent(getActivity(), SettingsActivity.class);
      startActivity(intent);
      return true;
   }

   public boolean onOptionsItemSelectedHelp() {
      Intent intent = new Intent(getActivity(), HelpTabActivity.class);
      startActivity(intent);
      return true;
   }

   protected void init() {
      initView();
   }

   private void initView() {
      mWebView = (WebView)view.findViewById(R.id.viewerWebContent);
   }
   
   /**
    * Returns false when there is no intent, the path matches no node, or reading throws; in the
    * last case node is still assigned.
    */
   private boolean readIntent() {
      boolean ok;
      Intent intent = getActivity().getIntent();
      if (intent == null) {
         ok = false;
      }
      else {
         FileManager fmgr = ((WikiMindActivity)getActivity()).getFileManager();
         node = fmgr.getNodeByPath(intent.getStringExtra("com.galtetor.wikimind.NOTEURL"));
         if (node == null)
            ok = false;
         else {
            // The open-new extra defaults to true, so any intent without it appends the note to
            // the link list; forward navigation passes false to avoid a duplicate entry.
            if (node!= null && intent.getBooleanExtra("com.galtetor.wikimind.OPENNEW", true) == true) {
               fmgr.appendLinkNode(node);
            }
            // A freshly loaded note starts unmodified and flagged so onStart renders it.
            node.setModified(false);
            node.setRefresh(true);
            
            try {
               // The current node is set before reading, and both run inside the same try, so a
               // failure in either shows the read warning.
               fmgr.setCurrentNode(node);
               fmgr.readFile(node, true);
               ok = true;
            } catch (Exception e) {
               e.printStackTrace();
               AlertDialogHelper.showAlertDialog(getActivity(), R.string.warning_titleWarning, R.string.warning_canNotReadDocument, R.string.dialog_ok, null, null, null);
               ok = false;
            }      
         }
      }
      return ok;
   }
   
   public void gotoDialLink(final String url) {
      // ACTION_DIAL only opens the dialer with the number filled in from the tel: URI; no call is
      // placed.
      Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
      startActivity(intent);
   } 
   
   /**
    * Opens a linked note, asking for a password first when it is encrypted and none is stored; the
    * actual opening is left to openDocument.
    */
   public void moveToDocument(final FileNode node) {
      FileManager fmgr = ((WikiMindActivity)getActivity()).getFileManager();
      try {
         // Its return value is ignored; the branch below reads node.isEncrypted() instead.
         fmgr.isEncrypted(node);
         
         if (node.isEncrypted()) {
            if (node.getPassword() == null) { // no password
               // This local view shadows the fragment's view field; the dialog listener reads the
               // password and decrypt checkbox from it.
               final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_encryption, null);
               AlertDialogHelper.showCustomAlertDialog(getActivity(), R.string.titleDialog_decryptFile, view, 
                     R.string.dialog_ok, null, R.string.dialog_cancel, new AlertDialogHelper.AlertDialogListener() {
                  @Override
                  public void onPositive(DialogInterface dialog) {
                     final String password = ((EditText)view.findViewById(R.id.encryptionPassword)).getText().toString();
                     final boolean checkDecrypt = ((CheckBox)view.findViewById(R.id.checkDecrypt)).isChecked();
                     try {
                        node.setPassword(password);
                        FileManager fmgr = ((WikiMindActivity)getActivity()).getFileManager();
                        // On a wrong password or an exception the password is reset to null, so a
                        // later attempt prompts again, and openDocument is not reached.
                        if (fmgr.confirmPassword(node) == false) {
                           AlertDialogHelper.showAlertDialog(getActivity(), R.string.titleDialog_decryptFile, R.string.warning_wrongPasswordDecrypt, R.string.dialog_ok, null, null, null);
                           node.setPassword(null);
                           return;
                        }
                     }
                     catch (Exception e) {
                        e.printStackTrace();
                        node.setPassword(null);
                        return;
                     }
                     // The checkbox value is passed on; when checked, openDocument removes the
                     // encryption from the file on disk.
                     openDocument(node, password, checkDecrypt);
                     dialog.dismiss();
                  }
               });
               // With the dialog shown, opening continues only from its OK callback.
               return;
            }
            else { // there is password                  
               // A password kept from an earlier open is checked again; when it no longer matches
               // it is dropped and the note is not opened.
               if (fmgr.confirmPassword(node) == false) { // password wrong
                  node.setPassword(null);
                  AlertDialogHelper.showAlertDialog(getActivity(), R.string.warning_titleWarning, R.string.warning_wrongPassword, R.string.dialog_ok, null, null, null);
                  return;
               }
            }
         }
      }
      catch (Exception e) {
         e.printStackTrace();
         AlertDialogHelper.showAlertDialog(getActivity(), R.string.warning_titleWarning, R.string.warning_canNotReadDocument, R.string.dialog_ok, null, null, null);
         return;
      }
      
      // Reached when the node is not encrypted or its stored password matched, which the viewer
      // then reads with.
      openDocument(node, node.getPassword(), false);
   }
   
   /**
    * Every path that does not hit an error or the parent-encrypted case ends by starting a new
    * viewer for the note with the open-new flag set, so it is appended to the link list.
    */
   private void openDocument(final FileNode node, final String password, final boolean checkDecrypt) {
      FileManager fmgr = ((WikiMindActivity)getActivity()).getFileManager();
      if (node.isEncrypted()) {
         node.setPassword(password);
         if (checkDecrypt) {
            try {               
               if (fmgr.confirmPassword(node)) {
                  // A note encrypted through its parent folder is not decrypted on its own; the
                  // warning is shown and the note is not opened.
                  if (node.isParentEncrypted()) {
                     AlertDialogHelper.showAlertDialog(getActivity(), R.string.warning_titleWarning, 
                           R.string.warning_parentEncrypted, R.string.dialog_ok, null, null, null);                     
                     return;
                  }
                  // Reads with the password, then clears the password and encrypted flag and
                  // saves, which writes the note in plain form.
                  fmgr.readFile(node, false);
                  node.setPassword(null);
                  node.setEncrypted(false);
                  fmgr.saveFile(node, false);
                  // A note inside an encrypted folder is saved again under the folder's password,
                  // taken from the database, and marked as parent-encrypted.
                  if (node.getParent().isEncrypted()) {
                     WikiMindDao dao = WikiMindDao.getInstance();
                     dao.open();
                     String parentPassword = dao.getParentPassword(node);
                     dao.close();
                     node.setPassword(parentPassword);
                     node.setEncrypted(true);
                     node.setParentEncrypted(true);
                     fmgr.saveFile(node, false);
                  }                  
               }
            } catch (Exception e) {
               e.printStackTrace();
               // Any failure while decrypting stops here, and no viewer is opened.
               AlertDialogHelper.showAlertDialog(getActivity(), R.string.titleDialog_decryptFile, R.string.messageDialog_decryptFile_failed, R.string.dialog_ok, null, null, null);
               return;
            }
         }
         // Also reached when checkDecrypt is false or confirmPassword returns false; the new
         // viewer then reads the note with the password set above.
         Intent intent = new Intent(getActivity(), getActivity().getClass());
         intent.putExtra("com.galtetor.wikimind.NOTEURL", node.getPath());
         intent.putExtra("com.galtetor.wikimind.OPENNEW", true);
         getActivity().startActivity(intent);
      }
      else {
         Intent intent = new Intent(getActivity(), getActivity().getClass());
         intent.putExtra("com.galtetor.wikimind.NOTEURL", node.getPath());
         intent.putExtra("com.galtetor.wikimind.OPENNEW", true);
         getActivity().startActivity(intent);
      }      
   }
   
   /**
    * Asks before creating a missing linked note; the filename field is hidden, so the file is
    * created at filepath as given.
    */
   public void createNewDocument(final String filepath) { 
      final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_filename, null);
      ((TextView)view.findViewById(R.id.dialogFilename_Message)).setText(R.string.messageDialog_newLinkFile);
      view.findViewById(R.id.dialogFilename_Message).setVisibility(View.VISIBLE);
      view.findViewById(R.id.dialogFileName_Edit).setVisibility(View.GONE);
      AlertDialogHelper.showCustomAlertDialog(getActivity(), R.string.titleDialog_newLinkFile, view,
            R.string.dialog_ok, null, R.string.dialog_cancel, new AlertDialogHelper.AlertDialogListener() {
         public void onPositive(DialogInterface dialog) {
            FileManager fmgr = ((WikiMindActivity)getActivity()).getFileManager();
            try {
               // create file
               fmgr.createNewFile(filepath);
               // Only on success is the new note opened, appended to the link list; an exception
               // is only printed, and the dialog is dismissed in both cases.
               Intent intent = new Intent(getActivity(), getActivity().getClass());
               intent.putExtra("com.galtetor.wikimind.NOTEURL", filepath);
               intent.putExtra("com.galtetor.wikimind.OPENNEW", true);
               getActivity().startActivity(intent);
            }
            catch (Exception e) {
               e.printStackTrace();
            }
            dialog.dismiss();
         }
      });
   }

   /**
    * Leaves the viewer: a null node just finishes, a modified note asks first, and otherwise the
    * note stepped back to is prepared before finishing.
    */
   private void finishViewer() {
      if (node == null) {
         getActivity().finish();
      }
      else if (node.getModified()) {
         askSaveModifiedAndExit();         
      }
      else {
         FileManager fmgr = ((WikiMindActivity)getActivity()).getFileManager();
         // The converter keeps one contents list for the whole app, so the note stepped back to
         // is rendered again, with its own contents
         FileNode prevNode = fmgr.getPrevLinkNode();
         if (prevNode != null)
            prevNode.setRefresh(true);
         WikiMindConfig config = ((WikiMindActivity)getActivity()).getConfig();
         // With ask-once off, the password is dropped on leaving, so opening the note again asks
         // for it.
         if (config.getAskPasswordOnce() == false)
            node.setPassword(null);
         getActivity().finish();
      }
   }
   /**
    * Yes saves the file manager's current node and leaves only if the save succeeds; No drops the
    * modified flag and leaves; both leave as finishViewer does. Cancel leaves the viewer open.
    */
   public void askSaveModifiedAndExit() {
      Resources r = getResources();
      AlertDialogHelper.showAlertDialog(getActivity(), 
            r.getString(R.string.warning_titleWarning),
            node.getName()+"\n\n"+r.getString(R.string.warning_documentNotSaved),
            R.string.dialog_yes,
            R.string.dialog_no,
            R.string.dialog_cancel,
            new AlertDialogHelper.AlertDialogListener() {                  
               public void onPositive(DialogInterface dialog) {
                  try {
                     FileManager fmgr = ((WikiMindActivity)getActivity()).getFileManager();
                     // Saves the FileManager's current node, which onResume set to this viewer's
                     // note; on failure the exception is only printed and the viewer stays open.
                     fmgr.saveFile(fmgr.getCurrentNode(), true);
                     fmgr.getCurrentNode().setModified(false);
                     // The modified flag is now false, so finishViewer takes its leave branch
                     // instead of asking again.
                     finishViewer();
                  }
                  catch (Exception e) {
                     e.printStackTrace();
                  }
               }
               // The neutral button is No: the changes are discarded by clearing the modified flag
               // before leaving.
               public void onNeutral(DialogInterface dialog) {
                  FileManager fmgr = ((WikiMindActivity)getActivity()).getFileManager();
                  fmgr.getCurrentNode().setModified(false);
                  finishViewer();
               }
         });
   }   
}
