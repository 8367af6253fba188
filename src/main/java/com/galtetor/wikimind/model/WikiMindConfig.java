/*
 * Holds the app's settings in memory, fills them from SharedPreferences with built-in defaults,
 * writes every one back on request and pushes the whole object to registered listeners. The
 * constructor records the newest object as the shared instance and takes a one-time reading of the
 * display metrics. readPreferences must run before savePreferences because it supplies the
 * SharedPreferences the save writes to. The plain setters change only memory: nothing is stored or
 * sent to listeners until savePreferences runs. The feature activation flags are never stored;
 * readPreferences resets them and activatePaidFunction sets them.
 */
package com.galtetor.wikimind.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;

import com.galtetor.wikimind.lib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * WikiMind 설정 저장/관리 클래스.
 */
public class WikiMindConfig {
    public static final String PREFS_NAME = "WikiMindConfig";

    /**
     * Static pointer to the most recently constructed object. It is reassigned in the constructor,
     * so creating a second config silently replaces what getInstance returns.
     */
    private static WikiMindConfig instance;

    /**
     * Used only by readPreferences, to get the private "notes" directory when documentLocation has
     * no stored value and external memory is off.
     */
    private Context context;

    /**
     * Supplies default name patterns and the app_version string that is appended to the
     * executeOnce and paid keys.
     */
    private Resources resources;

    /**
     * Filled once in the constructor from the given Display, so later display changes are not
     * reflected in getDensity or getFontSizeDensity.
     */
    private DisplayMetrics metrics;

    /**
     * Null until readPreferences stores it; savePreferences calls pref.edit() and would throw a
     * NullPointerException before that.
     */
    private SharedPreferences pref;

    /**
     * Every listener receives updateConfig(this) on registration, after each readPreferences and
     * after each savePreferences.
     */
    private List<WikiMindConfigListener> listeners;

    private boolean useExternalMemory;
    private String documentLocation;
    private String startDocument;
    private String filenamePattern;
    private String foldernamePattern;
    private boolean alwaysOpenInEditor;
    private boolean openLastFile;
    private boolean saveWhenPreview;
    private boolean closeBackButton;
    private boolean dontPowerOff;
    private boolean askPasswordOnce;
    private int askFolderPassword;
    private boolean autoListTag;
    private boolean autoCloseTag;
    private String datePattern;
    private String timePattern;
    /**
     * Five macro slots; index 0 is stored under the key "macro1" and index 4 under "macro5".
     */
    private String[] macroPattern = new String[5];
    private boolean useNaviToolbar;
    private boolean useEditToolbar;
    private boolean openNewFileImmediately;
    private boolean useAutoLinkCompletion;
    private boolean useImageGallery;
    private boolean useImageThumbnail;
    private boolean useAutoImageCompletion;
    private boolean useImageCamera;
    private boolean useImageBorder;
    private int notificationId;
    private String deviceId;
    /**
     * Read from a key suffixed with the app_version string, so it is false on the first load after
     * that string changes; that forces readPreferences to save.
     */
    private boolean executeOnce;
    /**
     * Set false by the constructor and neither read nor written by the preference methods, so it
     * lasts only for this object's life.
     */
    private boolean alreadyRun;
    private int cameraImageSeq;
    private boolean editorFullscreen;

    /**
     * Seven size slots in key order H1 to H5, Normal, Editor. Color, bold and italic have four
     * more slots: Bold, Italic, Underline, Strike.
     */
    private int[] fontSize = new int[7];
    private int[] fontColor = new int[11];
    private int[] bgColor = new int[11];
    private boolean[] fontBold = new boolean[11];
    private boolean[] fontItalic = new boolean[11];
    private String fontName;

    private boolean fitImageToScreen;
    private boolean imported;
    private boolean paid;

    /**
     * Derived feature switches. They are not persisted: setExperimental clears them on every load,
     * and activatePaidFunction recomputes them.
     */
    private boolean activateAd;
    private boolean activateFolderEncryption;
    private boolean activateCamera;
    private boolean activateGoogleSync;
    private boolean activateSelectFolder;

    /**
     * display is read once here and is not kept. A listener added afterwards sees Java default
     * field values (zeros, false, null) until readPreferences runs.
     */
    public WikiMindConfig(Context context, Display display, Resources resources) {
        instance = this;
        this.context = context;
        this.resources = resources;

        this.alreadyRun = false;

        this.metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        this.listeners = new ArrayList<WikiMindConfigListener>();
    }

    /**
     * Returns null if no WikiMindConfig has been constructed yet.
     */
    public static WikiMindConfig getInstance() {
        return instance;
    }

    /**
     * Calls the listener immediately so it starts in step with the current values. If this runs
     * before readPreferences, the listener sees unloaded defaults.
     */
    public void addListener(WikiMindConfigListener listener) {
        listeners.add(listener);

        listener.updateConfig(this);
    }

    /**
     * Like all plain setters below, this changes memory only; call savePreferences to store the
     * value and notify listeners.
     */
    public void setUseExternalMemory(boolean useExternalMemory) {
        this.useExternalMemory = useExternalMemory;
    }

    public boolean getUseExternalMemory() {
        return this.useExternalMemory;
    }

    public void setDocumentLocation(String documentLocation) {
        this.documentLocation = documentLocation;
    }

    public String getDocumentLocation() {
        return this.documentLocation;
    }

    public void setStartDocument(String startDocument) {
        this.startDocument = startDocument;
    }

    public String getStartDocument() {
        return this.startDocument;
    }

    public void setFilenamePattern(String filenamePattern) {
        this.filenamePattern = filenamePattern;
    }

    public String getFilenamePattern() {
        return this.filenamePattern;
    }

    public void setFoldernamePattern(String foldernamePattern) {
        this.foldernamePattern = foldernamePattern;
    }

    public String getFoldernamePattern() {
        return this.foldernamePattern;
    }

    public void setAlwaysOpenInEditor(boolean alwaysOpenInEditor) {
        this.alwaysOpenInEditor = alwaysOpenInEditor;
    }

    public boolean getAlwaysOpenInEditor() {
        return this.alwaysOpenInEditor;
    }

    public void setOpenLastFile(boolean openLastFile) {
        this.openLastFile = openLastFile;
    }

    public boolean getOpenLastFile() {
        return this.openLastFile;
    }

    public void setSaveWhenPreview(boolean saveWhenPreview) {
        this.saveWhenPreview = saveWhenPreview;
    }

    public boolean getSaveWhenPreview() {
        return this.saveWhenPreview;
    }

    public void setCloseBackButton(boolean closeBackButton) {
        this.closeBackButton = closeBackButton;
    }

    public boolean getCloseBackButton() {
        return this.closeBackButton;
    }

    public void setDontPowerOff(boolean dontPowerOff) {
        this.dontPowerOff = dontPowerOff;
    }

    public boolean getDontPowerOff() {
        return this.dontPowerOff;
    }

    public void setAskPasswordOnce(boolean askPasswordOnce) {
        this.askPasswordOnce = askPasswordOnce;
    }

    public boolean getAskPasswordOnce() {
        return this.askPasswordOnce;
    }

    public void setAskFolderPassword(int askFolderPassword) {
        this.askFolderPassword = askFolderPassword;
    }

    public int getAskFolderPassword() {
        return this.askFolderPassword;
    }

    /**
     * Density factor from the metrics captured in the constructor, for example 1.5 or 2.0.
     */
    public float getDensity() {
        return this.metrics.density;
    }

    /**
     * Stores the caller's array itself. readPreferences and savePreferences index it up to 6, so
     * it needs at least 7 entries.
     */
    public void setFontSize(int[] fontSize) {
        this.fontSize = fontSize;
    }

    public void setFontSize(int index, int fontSize) {
        this.fontSize[index] = fontSize;
    }

    /**
     * Returns the internal array, so a caller that writes into it changes the config directly,
     * without any save or notification.
     */
    public int[] getFontSize() {
        return this.fontSize;
    }

    public int getFontSize(int fontSizeIndex) {
        return this.fontSize[fontSizeIndex];
    }

    /**
     * Scales the stored size by display density and truncates toward zero. For example, 14 at
     * density 1.5 gives 21, and 14 at 1.33 gives 18.
     */
    public int getFontSizeDensity(int fontSizeIndex) {
        return (int) (this.fontSize[fontSizeIndex] * this.metrics.density);
    }

    /**
     * Stores the reference as given; readPreferences and savePreferences index up to 10, so the
     * array needs at least 11 entries.
     */
    public void setFontColor(int[] fontColor) {
        this.fontColor = fontColor;
    }

    public void setFontColor(int index, int fontColor) {
        this.fontColor[index] = fontColor;
    }

    public int[] getFontColor() {
        return this.fontColor;
    }

    public int getFontColor(int fontColorIndex) {
        return this.fontColor[fontColorIndex];
    }

    /**
     * 16진수로 폰트 색상변환한다.
     */
    public String getFontColorHex(int fontColorIndex) {
        // Produces the color as lowercase hex without a "#" prefix.
        StringBuffer color = new StringBuffer();
        String hex = Integer.toHexString(fontColor[fontColorIndex]);

        // Left-pads to six digits. For example, 0x0000bb gives "bb" from toHexString, the loop
        // adds four zeros, and the result is "0000bb". A value needing more than six hex digits,
        // such as -1 ("ffffffff"), skips the loop and is returned at full length.
        for (int i = 6 - hex.length(); i > 0; i--) {
            color.append("0");
        }

        color.append(hex);
        return color.toString();
    }

    public void setFontBgColor(int[] bgColor) {
        this.bgColor = bgColor;
    }

    public void setFontBgColor(int index, int bgColor) {
        this.bgColor[index] = bgColor;
    }

    public int[] getFontBgColor() {
        return this.bgColor;
    }

    public int getFontBgColor(int fontBgColorIndex) {
        return this.bgColor[fontBgColorIndex];
    }

    /**
     * 16진수로 폰트 배경색상을 변환한다.
     */
    public String getFontBgColorHex(int fontBgColorIndex) {
        // Same six-digit padding as getFontColorHex, applied to the background array. For example,
        // the H1 default 0x000077 gives "000077".
        StringBuffer color = new StringBuffer();
        String hex = Integer.toHexString(bgColor[fontBgColorIndex]);

        for (int i = 6 - hex.length(); i > 0; i--) {
            color.append("0");
        }

        color.append(hex);
        return color.toString();
    }

    /**
     * Reference is kept, not copied; both preference methods access indices 0 to 10.
     */
    public void setFontBold(boolean[] fontBold) {
        this.fontBold = fontBold;
    }

    public void setFontBold(int index, boolean fontBold) {
        this.fontBold[index] = fontBold;
    }

    public boolean[] getFontBold() {
        return this.fontBold;
    }

    public boolean getFontBold(int fontBoldIndex) {
        return this.fontBold[fontBoldIndex];
    }

    public void setFontItalic(boolean[] fontItalic) {
        this.fontItalic = fontItalic;
    }

    public void setFontItalic(int index, boolean fontItalic) {
        this.fontItalic[index] = fontItalic;
    }

    public boolean[] getFontItalic() {
        return this.fontItalic;
    }

    public boolean getFontItalic(int fontItalicIndex) {
        return this.fontItalic[fontItalicIndex];
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public String getFontName() {
        return this.fontName;
    }

    public void setDatePattern(String datePattern) {
        this.datePattern = datePattern;
    }

    public String getDatePattern() {
        return this.datePattern;
    }

    public void setTimePattern(String timePattern) {
        this.timePattern = timePattern;
    }

    public String getTimePattern() {
        return this.timePattern;
    }

    /**
     * index must be 0 to 4; the array has five slots and anything else throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setMacroPattern(int index, String macroPattern) {
        this.macroPattern[index] = macroPattern;
    }

    public String getMacroPattern(int index) {
        return this.macroPattern[index];
    }

    public void setAutoListTag(boolean autoListTag) {
        this.autoListTag = autoListTag;
    }

    public boolean getAutoListTag() {
        return this.autoListTag;
    }

    public void setAutoCloseTag(boolean autoCloseTag) {
        this.autoCloseTag = autoCloseTag;
    }

    public boolean getAutoCloseTag() {
        return this.autoCloseTag;
    }

    public void setUseNaviToolbar(boolean useToolbar) {
        this.useNaviToolbar = useToolbar;
    }

    public boolean getUseNaviToolbar() {
        return this.useNaviToolbar;
    }

    public void setUseEditToolbar(boolean useToolbar) {
        this.useEditToolbar = useToolbar;
    }

    public boolean getUseEditToolbar() {
        return this.useEditToolbar;
    }

    public void setOpenNewFileImmediately(boolean openNewFileImmediately) {
        this.openNewFileImmediately = openNewFileImmediately;
    }

    public boolean getOpenNewFileImmediately() {
        return this.openNewFileImmediately;
    }

    public void setUseAutoLinkCompletion(boolean useAutoLinkCompletion) {
        this.useAutoLinkCompletion = useAutoLinkCompletion;
    }

    public boolean getUseAutoLinkCompletion() {
        return this.useAutoLinkCompletion;
    }

    public void setUseImageGallery(boolean useImageGallery) {
        this.useImageGallery = useImageGallery;
    }

    public boolean getUseImageGallery() {
        return this.useImageGallery;
    }

    public void setUseAutoImageCompletion(boolean useAutoImageCompletion) {
        this.useAutoImageCompletion = useAutoImageCompletion;
    }

    public boolean getUseAutoImageCompletion() {
        return this.useAutoImageCompletion;
    }

    public void setUseImageThumbnail(boolean useImageThumbnail) {
        this.useImageThumbnail = useImageThumbnail;
    }

    public boolean getUseImageThumbnail() {
        return this.useImageThumbnail;
    }

    public void setUseImageCamera(boolean useImageCamera) {
        this.useImageCamera = useImageCamera;
    }

    public boolean getUseImageCamera() {
        return this.useImageCamera;
    }

    public void setUseImageBorder(boolean useImageBorder) {
        this.useImageBorder = useImageBorder;
    }

    public boolean getUseImageBorder() {
        return this.useImageBorder;
    }

    public void setFitImageToScreen(boolean fitImageToScreen) {
        this.fitImageToScreen = fitImageToScreen;
    }

    public boolean isFitImageToScreen() {
        return this.fitImageToScreen;
    }

    public boolean isImported() {
        return this.imported;
    }

    public void setImported(boolean imported) {
        this.imported = imported;
    }

    /**
     * These getters report the derived flags that setExperimental and activatePaidFunction set;
     * none of them is loaded from storage.
     */
    public boolean isActivateAd() {
        return this.activateAd;
    }

    public boolean isActivateFolderEncryption() {
        return this.activateFolderEncryption;
    }

    public boolean isActivateCamera() {
        return this.activateCamera;
    }

    /**
     * Only setExperimental assigns this flag, and it assigns false, so this getter returns false.
     */
    public boolean isActivateGoogleSync() {
        return this.activateGoogleSync;
    }

    public boolean isActivateSelectFolder() {
        return this.activateSelectFolder;
    }

    public int getNotificationId() {
        return this.notificationId;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * savePreferences always writes true under the versioned executeOnce key, whatever value this
     * setter stored.
     */
    public void setExecuteOnce(boolean executeOnce) {
        this.executeOnce = executeOnce;
    }

    public boolean getExecuteOnce() {
        return this.executeOnce;
    }

    public void setAlreadyRun(boolean alreadyRun) {
        this.alreadyRun = alreadyRun;
    }

    public boolean isAlreadyRun() {
        return this.alreadyRun;
    }

    /**
     * Stored under a key suffixed with the app_version string. When that string changes, the next
     * load finds no value and paid falls back to false.
     */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public boolean isPaid() {
        return this.paid;
    }

    public void setCameraImageSeq(int cameraImageSeq) {
        this.cameraImageSeq = cameraImageSeq;
    }

    public int getCameraImageSeq() {
        return this.cameraImageSeq;
    }

    public void setEditorFullscreen(boolean editorFullscreen) {
        this.editorFullscreen = editorFullscreen;
    }

    public boolean isEditorFullscreen() {
        return this.editorFullscreen;
    }

    /**
     * Loads every setting, applies repairs, saves when needed and finally notifies listeners. The
     * steps run in that order so listeners never see the unrepaired values.
     */
    public void readPreferences(SharedPreferences pref) {
        // Kept so that later savePreferences calls write to the same SharedPreferences.
        this.pref = pref;

        // Defaults to true only when external storage reports MEDIA_MOUNTED at first load; once
        // saved, the stored choice wins.
        this.useExternalMemory = pref.getBoolean("useExternalMemory",
                Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
        // Must follow the useExternalMemory read, because the default path depends on it: either
        // "<external storage root>/WikiMind", or the app-private directory that getDir("notes")
        // returns.
        this.documentLocation = pref.getString("documentLocation",
                this.useExternalMemory ? Environment.getExternalStorageDirectory().getAbsolutePath() + "/WikiMind" :
                        this.context.getDir("notes", Context.MODE_PRIVATE).getAbsolutePath());
        this.startDocument = pref.getString("startDocument", "");
        this.filenamePattern = pref.getString("filenamePattern",
                resources.getString(R.string.configLabel_GeneralDefaultFilename));
        this.foldernamePattern = pref.getString("foldernamePattern",
                resources.getString(R.string.configLabel_GeneralDefaultFoldername));
        this.alwaysOpenInEditor = pref.getBoolean("alwaysOpenInEditor", false);
        this.openLastFile = pref.getBoolean("openLastFile", false);
        // The key is "saveWhenPreview2", not the field name; savePreferences must keep using the
        // same key, or the stored value would be lost at the next load.
        this.saveWhenPreview = pref.getBoolean("saveWhenPreview2", true);
        this.closeBackButton = pref.getBoolean("closeBackButton", false);
        this.dontPowerOff = pref.getBoolean("dontPowerOff", true);
        this.askPasswordOnce = pref.getBoolean("askPasswordOnce", false);
        this.askFolderPassword = pref.getInt("askFolderPassword", 0);

        // Array positions are fixed by these keys. Code that indexes these arrays through Const
        // values relies on this order matching theirs.
        this.fontSize[0] = pref.getInt("fontSizeH1", 22);
        this.fontSize[1] = pref.getInt("fontSizeH2", 20);
        this.fontSize[2] = pref.getInt("fontSizeH3", 18);
        this.fontSize[3] = pref.getInt("fontSizeH4", 16);
        this.fontSize[4] = pref.getInt("fontSizeH5", 14);
        this.fontSize[5] = pref.getInt("fontSizeNormal", 14);
        this.fontSize[6] = pref.getInt("fontSizeEditor", 14);

        // Heading text defaults to 0xffffff and the rest to 0x000000.
        this.fontColor[0] = pref.getInt("fontColorH1", 0xffffff);
        this.fontColor[1] = pref.getInt("fontColorH2", 0xffffff);
        this.fontColor[2] = pref.getInt("fontColorH3", 0xffffff);
        this.fontColor[3] = pref.getInt("fontColorH4", 0xffffff);
        this.fontColor[4] = pref.getInt("fontColorH5", 0xffffff);
        this.fontColor[5] = pref.getInt("fontColorNormal", 0x000000);
        this.fontColor[6] = pref.getInt("fontColorEditor", 0x000000);
        this.fontColor[7] = pref.getInt("fontColorBold", 0x000000);
        this.fontColor[8] = pref.getInt("fontColorItalic", 0x000000);
        this.fontColor[9] = pref.getInt("fontColorUnderline", 0x000000);
        this.fontColor[10] = pref.getInt("fontColorStrike", 0x000000);

        // Heading backgrounds default from 0x000077 at H1 to 0x0000ff at H5; the other slots
        // default to 0xffffff.
        this.bgColor[0] = pref.getInt("fontBgColorH1", 0x000077);
        this.bgColor[1] = pref.getInt("fontBgColorH2", 0x000099);
        this.bgColor[2] = pref.getInt("fontBgColorH3", 0x0000bb);
        this.bgColor[3] = pref.getInt("fontBgColorH4", 0x0000dd);
        this.bgColor[4] = pref.getInt("fontBgColorH5", 0x0000ff);
        this.bgColor[5] = pref.getInt("fontBgColorNormal", 0xffffff);
        this.bgColor[6] = pref.getInt("fontBgColorEditor", 0xffffff);
        this.bgColor[7] = pref.getInt("fontBgColorBold", 0xffffff);
        this.bgColor[8] = pref.getInt("fontBgColorItalic", 0xffffff);
        this.bgColor[9] = pref.getInt("fontBgColorUnderline", 0xffffff);
        this.bgColor[10] = pref.getInt("fontBgColorStrike", 0xffffff);

        // 글꼴색과 배경색이 모두 -1이면 일반 글꼴의 색상을 사용
        for (int i = Const.FONTINDEX_BOLD; i <= Const.FONTINDEX_STRIKE; i++) {
            // Runs after both color arrays are fully read, because it copies from the normal slot.
            // The defaults are never -1, so only stored values trigger it.
            if (this.fontColor[i] == this.bgColor[i] && this.fontColor[i] == -1) {
                this.fontColor[i] = this.fontColor[Const.FONTINDEX_NORMAL];
                this.bgColor[i] = this.bgColor[Const.FONTINDEX_NORMAL];
            }
        }

        // Only the headings and the Bold slot default to bold; in the italic block below, only the
        // Italic slot defaults to italic.
        this.fontBold[0] = pref.getBoolean("fontBoldH1", true);
        this.fontBold[1] = pref.getBoolean("fontBoldH2", true);
        this.fontBold[2] = pref.getBoolean("fontBoldH3", true);
        this.fontBold[3] = pref.getBoolean("fontBoldH4", true);
        this.fontBold[4] = pref.getBoolean("fontBoldH5", true);
        this.fontBold[5] = pref.getBoolean("fontBoldNormal", false);
        this.fontBold[6] = pref.getBoolean("fontBoldEditor", false);
        this.fontBold[7] = pref.getBoolean("fontBoldBold", true);
        this.fontBold[8] = pref.getBoolean("fontBoldItalic", false);
        this.fontBold[9] = pref.getBoolean("fontBoldUnderline", false);
        this.fontBold[10] = pref.getBoolean("fontBoldStrike", false);

        this.fontItalic[0] = pref.getBoolean("fontItalicH1", false);
        this.fontItalic[1] = pref.getBoolean("fontItalicH2", false);
        this.fontItalic[2] = pref.getBoolean("fontItalicH3", false);
        this.fontItalic[3] = pref.getBoolean("fontItalicH4", false);
        this.fontItalic[4] = pref.getBoolean("fontItalicH5", false);
        this.fontItalic[5] = pref.getBoolean("fontItalicNormal", false);
        this.fontItalic[6] = pref.getBoolean("fontItalicEditor", false);
        this.fontItalic[7] = pref.getBoolean("fontItalicBold", false);
        this.fontItalic[8] = pref.getBoolean("fontItalicItalic", true);
        this.fontItalic[9] = pref.getBoolean("fontItalicUnderline", false);
        this.fontItalic[10] = pref.getBoolean("fontItalicStrike", false);

        // The bracketed tokens are stored as literal text here; this class does not expand them.
        this.datePattern = pref.getString("datePattern", "[YYYY]-[MM]-[DD] [EE]");
        this.timePattern = pref.getString("timePattern", "[hh]:[mm]:[ss]");

        // Empty macros default to "", not null, so callers can read any of the five slots without
        // a null check.
        this.macroPattern[0] = pref.getString("macro1", "");
        this.macroPattern[1] = pref.getString("macro2", "");
        this.macroPattern[2] = pref.getString("macro3", "");
        this.macroPattern[3] = pref.getString("macro4", "");
        this.macroPattern[4] = pref.getString("macro5", "");

        this.autoListTag = pref.getBoolean("autoListTag", true);
        this.autoCloseTag = pref.getBoolean("autoCloseFontTag", true);
        this.useNaviToolbar = pref.getBoolean("useNaviToolbar", true);
        this.useEditToolbar = pref.getBoolean("useEditToolbar", true);
        this.openNewFileImmediately = pref.getBoolean("openImmediately", true);
        this.useAutoLinkCompletion = pref.getBoolean("useAutoLinkCompletion", true);
        this.useImageGallery = pref.getBoolean("useImageGallery", true);
        this.useAutoImageCompletion = pref.getBoolean("useImageSuggestion", false);
        this.useImageThumbnail = pref.getBoolean("useImageThumbnail", true);
        this.useImageCamera = pref.getBoolean("useImageCamera", true);
        this.useImageBorder = pref.getBoolean("useImageBorder", true);
        this.fitImageToScreen = pref.getBoolean("fitImageToScreen", true);
        this.notificationId = pref.getInt("notificationId", 0);
        this.deviceId = pref.getString("deviceId", null);
        // The per-version key means a new app_version string reads false here. That makes the save
        // condition below true, and the save then writes true under the new key.
        this.executeOnce = pref.getBoolean("executeOnce" + resources.getString(R.string.app_version), false);
        this.cameraImageSeq = pref.getInt("cameraImageSeq", 0);
        this.imported = pref.getBoolean("imported", false);
        this.paid = pref.getBoolean("paid" + resources.getString(R.string.app_version), false);
        this.editorFullscreen = pref.getBoolean("editorFullscreen", false);

        // Clears every activation flag on each load, undoing any earlier activatePaidFunction
        // call. That method has to be called again after reloading.
        this.setExperimental();

        boolean changed = false;

        // editor 폰트사이즈가 0이면 기본값으로 설정
        if (this.fontSize[Const.FONTINDEX_EDIT] == 0) {
            // Repairs a zero editor size, so getFontSizeDensity on the editor slot never returns 0
            // after a load.
            this.fontSize[Const.FONTINDEX_EDIT] = 14;
            changed = true;
        }

        // editor 글꼴색과 배경색이 모두 0이면 기본 색상으로 설정
        if (this.fontColor[Const.FONTINDEX_EDIT] == 0 && this.bgColor[Const.FONTINDEX_EDIT] == 0) {
            // Only fires when both colors are 0. The defaults (0x000000 text on 0xffffff
            // background) never trigger it; a stored black-on-black pair does, and becomes black
            // on white.
            this.fontColor[Const.FONTINDEX_EDIT] = 0x000000;
            this.bgColor[Const.FONTINDEX_EDIT] = 0xffffff;
            changed = true;
        }

        // Saves when a repair changed something, or on the first load for this app_version string,
        // so the defaults get written to storage.
        if (changed || this.executeOnce == false) {
            this.savePreferences();
        }

        // When the save above ran, listeners are notified twice: once inside savePreferences and
        // once here.
        this.notifyListeners();
    }

    /**
     * Rewrites the whole preference set from memory. It needs the pref stored by readPreferences.
     */
    public void savePreferences() {
        SharedPreferences.Editor editPref = pref.edit();

        // clear() wipes every key in this SharedPreferences before the puts below. A setting that
        // is not written back here is deleted, including executeOnce and paid keys for earlier
        // app_version strings.
        editPref.clear();

        editPref.putBoolean("useExternalMemory", this.useExternalMemory);
        editPref.putString("documentLocation", this.documentLocation);
        editPref.putString("startDocument", this.startDocument);
        editPref.putString("filenamePattern", this.filenamePattern);
        editPref.putString("foldernamePattern", this.foldernamePattern);
        editPref.putBoolean("alwaysOpenInEditor", this.alwaysOpenInEditor);
        editPref.putBoolean("openLastFile", this.openLastFile);
        editPref.putBoolean("saveWhenPreview2", this.saveWhenPreview);
        editPref.putBoolean("closeBackButton", this.closeBackButton);
        editPref.putBoolean("dontPowerOff", this.dontPowerOff);
        editPref.putBoolean("askPasswordOnce", this.askPasswordOnce);
        editPref.putInt("askFolderPassword", this.askFolderPassword);

        editPref.putInt("fontSizeH1", this.fontSize[0]);
        editPref.putInt("fontSizeH2", this.fontSize[1]);
        editPref.putInt("fontSizeH3", this.fontSize[2]);
        editPref.putInt("fontSizeH4", this.fontSize[3]);
        editPref.putInt("fontSizeH5", this.fontSize[4]);
        editPref.putInt("fontSizeNormal", this.fontSize[5]);
        editPref.putInt("fontSizeEditor", this.fontSize[6]);

        editPref.putInt("fontColorH1", this.fontColor[0]);
        editPref.putInt("fontColorH2", this.fontColor[1]);
        editPref.putInt("fontColorH3", this.fontColor[2]);
        editPref.putInt("fontColorH4", this.fontColor[3]);
        editPref.putInt("fontColorH5", this.fontColor[4]);
        editPref.putInt("fontColorNormal", this.fontColor[5]);
        editPref.putInt("fontColorEditor", this.fontColor[6]);
        editPref.putInt("fontColorBold", this.fontColor[7]);
        editPref.putInt("fontColorItalic", this.fontColor[8]);
        editPref.putInt("fontColorUnderline", this.fontColor[9]);
        editPref.putInt("fontColorStrike", this.fontColor[10]);

        editPref.putInt("fontBgColorH1", this.bgColor[0]);
        editPref.putInt("fontBgColorH2", this.bgColor[1]);
        editPref.putInt("fontBgColorH3", this.bgColor[2]);
        editPref.putInt("fontBgColorH4", this.bgColor[3]);
        editPref.putInt("fontBgColorH5", this.bgColor[4]);
        editPref.putInt("fontBgColorNormal", this.bgColor[5]);
        editPref.putInt("fontBgColorEditor", this.bgColor[6]);
        editPref.putInt("fontBgColorBold", this.bgColor[7]);
        editPref.putInt("fontBgColorItalic", this.bgColor[8]);
        editPref.putInt("fontBgColorUnderline", this.bgColor[9]);
        editPref.putInt("fontBgColorStrike", this.bgColor[10]);

        editPref.putBoolean("fontBoldH1", this.fontBold[0]);
        editPref.putBoolean("fontBoldH2", this.fontBold[1]);
        editPref.putBoolean("fontBoldH3", this.fontBold[2]);
        editPref.putBoolean("fontBoldH4", this.fontBold[3]);
        editPref.putBoolean("fontBoldH5", this.fontBold[4]);
        editPref.putBoolean("fontBoldNormal", this.fontBold[5]);
        editPref.putBoolean("fontBoldEditor", this.fontBold[6]);
        editPref.putBoolean("fontBoldBold", this.fontBold[7]);
        editPref.putBoolean("fontBoldItalic", this.fontBold[8]);
        editPref.putBoolean("fontBoldUnderline", this.fontBold[9]);
        editPref.putBoolean("fontBoldStrike", this.fontBold[10]);

        editPref.putBoolean("fontItalicH1", this.fontItalic[0]);
        editPref.putBoolean("fontItalicH2", this.fontItalic[1]);
        editPref.putBoolean("fontItalicH3", this.fontItalic[2]);
        editPref.putBoolean("fontItalicH4", this.fontItalic[3]);
        editPref.putBoolean("fontItalicH5", this.fontItalic[4]);
        editPref.putBoolean("fontItalicNormal", this.fontItalic[5]);
        editPref.putBoolean("fontItalicEditor", this.fontItalic[6]);
        editPref.putBoolean("fontItalicBold", this.fontItalic[7]);
        editPref.putBoolean("fontItalicItalic", this.fontItalic[8]);
        editPref.putBoolean("fontItalicUnderline", this.fontItalic[9]);
        editPref.putBoolean("fontItalicStrike", this.fontItalic[10]);

        editPref.putString("datePattern", this.datePattern);
        editPref.putString("timePattern", this.timePattern);

        editPref.putString("macro1", this.macroPattern[0]);
        editPref.putString("macro2", this.macroPattern[1]);
        editPref.putString("macro3", this.macroPattern[2]);
        editPref.putString("macro4", this.macroPattern[3]);
        editPref.putString("macro5", this.macroPattern[4]);

        editPref.putBoolean("autoListTag", this.autoListTag);
        editPref.putBoolean("autoCloseFontTag", this.autoCloseTag);
        editPref.putBoolean("useNaviToolbar", this.useNaviToolbar);
        editPref.putBoolean("useEditToolbar", this.useEditToolbar);
        editPref.putBoolean("openImmediately", this.openNewFileImmediately);
        editPref.putBoolean("useAutoLinkCompletion", this.useAutoLinkCompletion);
        editPref.putBoolean("useImageGallery", this.useImageGallery);
        editPref.putBoolean("useImageSuggestion", this.useAutoImageCompletion);
        editPref.putBoolean("useImageThumbnail", this.useImageThumbnail);
        editPref.putBoolean("useImageCamera", this.useImageCamera);
        editPref.putBoolean("useImageBorder", this.useImageBorder);
        editPref.putBoolean("fitImageToScreen", this.fitImageToScreen);
        editPref.putInt("notificationId", this.notificationId);
        editPref.putString("deviceId", this.deviceId);
        // Always writes true, marking the defaults as stored for this app_version string.
        editPref.putBoolean("executeOnce" + this.resources.getString(R.string.app_version), true);
        editPref.putInt("cameraImageSeq", this.cameraImageSeq);
        editPref.putBoolean("imported", this.imported);
        // paid is written only under the current version's key; combined with clear(), any earlier
        // version's paid key is dropped.
        editPref.putBoolean("paid" + this.resources.getString(R.string.app_version), this.paid);
        editPref.putBoolean("editorFullscreen", this.editorFullscreen);

        // commit writes synchronously on the calling thread; its boolean result is not used.
        editPref.commit();

        // Listeners are notified after the commit call, even if nothing changed.
        this.notifyListeners();
    }

    /**
     * Iterates the live ArrayList, so a listener that calls addListener from inside updateConfig
     * causes a ConcurrentModificationException.
     */
    private void notifyListeners() {
        for (WikiMindConfigListener listener : this.listeners) {
            listener.updateConfig(this);
        }
    }

    /**
     * Sets all five activation flags to false. readPreferences calls it on every load, so no flag
     * survives a reload.
     */
    private void setExperimental() {
        this.activateAd = false;
        this.activateFolderEncryption = false;
        this.activateCamera = false;
        this.activateGoogleSync = false;
        this.activateSelectFolder = false;
    }

    /**
     * Turns the paid set on or off together: ads get the opposite value and the other flags follow
     * activate. For example, true gives activateAd false, and paid, folder encryption, camera and
     * select-folder true. activateGoogleSync is not touched, and paid only reaches storage on the
     * next savePreferences.
     */
    public void activatePaidFunction(boolean activate) {
        this.activateAd = !activate;
        this.paid = activate;
        this.activateFolderEncryption = activate;
        this.activateCamera = activate;
        this.activateSelectFolder = activate;
    }
}
