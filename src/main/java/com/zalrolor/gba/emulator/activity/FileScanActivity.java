/*
 * Lists one folder of device storage for picking a file, leaving views and scrolling to
 * subclasses. After onCreate restores the path stack and builds the view, a granted storage
 * permission leads to initDefaultPath and the first scan. loadFiles resolves the folder with
 * filePathCheck and lists it through File or a granted DocumentFile tree. It then splits the
 * entries into folders and matching files on five threads, sorts them and hands them to
 * onScanFileResult. Recorded navigation pushes the path and scroll position onto pathStack, which
 * back pops. A picked file is checked, returned as "filePath", and its folder is saved as history.
 */
package com.zalrolor.gba.emulator.activity;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Pair;

import androidx.documentfile.provider.DocumentFile;

import com.caltedex.tools.top.component.utils.AppContext;
import com.zalrolor.gba.emulator.R;
import com.zalrolor.gba.emulator.base.BaseActivity;
import com.zalrolor.gba.emulator.base.BaseFileListAdapter;
import com.zalrolor.gba.emulator.bean.FileChecker;
import com.zalrolor.gba.emulator.bean.FilePathStack;
import com.zalrolor.gba.emulator.bean.FilesWrapper;
import com.zalrolor.gba.emulator.bean.PathCompareResult;
import com.zalrolor.gba.emulator.bean.PositionOffset;
import com.zalrolor.gba.emulator.bean.SortRule;
import com.zalrolor.gba.emulator.bean.XFile;
import com.zalrolor.gba.emulator.settings.FilePathConfigs;
import com.zalrolor.gba.emulator.utils.AppPermissionUtils;
import com.zalrolor.gba.emulator.utils.DocumentFileUtils;
import com.zalrolor.gba.emulator.utils.FileUtils;
import com.zalrolor.gba.emulator.utils.SpUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class FileScanActivity extends BaseActivity {
    /**
     * Preference file that holds the last folder picked from, one key per history number, written
     * as "History" + historyNum.
     */
    private static final String SP_NAME = "FileBrowser";
    // 路径属性
    private final FilePathStack pathStack = new FilePathStack();
    /**
     * Storage root: the fallback for an empty path, the target of the root item, and a folder that
     * gets no root or back items.
     */
    protected final String rootPath = Environment.getExternalStorageDirectory().toString();
    /**
     * Null lists folders only (setDirectoryOnly), and an empty array lets every file through.
     * Otherwise a file's suffix must equal one entry exactly, so case matters.
     */
    protected String[] fileTypes = new String[0]; // 设置允许选择的文件, 需要全部小写
    /**
     * Folder waiting for a grant. Once a result for request code 11 brings back a Uri, the folder
     * is registered through DocumentFileUtils.addPermissionPath and reset to null.
     */
    private String needPermissionPath = null; // 当前请求权限的路径
    /**
     * Folder being shown. It is set to the requested path before a scan and replaced by the folder
     * filePathCheck resolved once listing succeeds; that folder is the parent when a file path was
     * given.
     */
    protected String curPath = null;
    private boolean mIsEmptyDirectory = false; // 文件列表是否为空
    /**
     * Set by every empty result, so a folder that is missing or unreadable also counts here.
     */
    private boolean mNoPermission = false; // 不可访问文件夹
    /**
     * Suffix of the preference key used by savePathHistory. Left at -1, picks are saved under
     * "History-1".
     */
    public int historyNum = -1;
    // 滚动位置属性
    private final AtomicBoolean mIsFileLoading = new AtomicBoolean(false); // 是否加载中
    /**
     * Scroll position popped by onBackPressed. The next finished scan uses it once and then clears
     * it, so other scans start at the top.
     */
    private PositionOffset mStackVisiblePosition = null; // 子页面返回的位置
    // 选择文件属性
    protected boolean mIsFinishOnSelected = true; // 文件选中后是否finish，否则需要手动结束
    /**
     * When set, a non-empty message from checkFile is shown as a toast and the pick is abandoned.
     */
    protected FileChecker fileChecker = null; // 选中文件时的检查器

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One bundle built from the saved state and the intent extras, so the path stack can come
        // from a recreation or from the caller.
        Bundle bundle = mergeBundle(savedInstanceState, getIntent().getExtras());
        if (bundle != null) {
            // pathStack is saved under this same key in onSaveInstanceState, so a recreated screen
            // keeps its back navigation. Inside this class it is emptied only when a path is set
            // as default.
            FilePathStack stackBundle = bundle.getParcelable("pathStack");
            if (stackBundle != null) {
                this.pathStack.set(stackBundle);
            }
        }
        // The stack is restored before initArgs and onCreateView so subclasses see it. Permission
        // is asked last, so the scan it leads to reports into views already built.
        this.initArgs(bundle);
        this.onCreateView(savedInstanceState);
        this.requestStoragePermission();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("pathStack", this.pathStack);
    }

    private void requestStoragePermission() {
        // Save-slot files are moved before the first folder is loaded.
        AppPermissionUtils.requestStoragePermission(() -> {
            // 通过权限检查后移动存档槽文件
            FileUtils.moveSaveSlotFile();
            this.initDefaultPath();
        });
    }

    /**
     * 初始化路径. The history is kept, because it holds only what a recreation restored.
     */
    protected void initDefaultPath() {
        // Without the default flag the stack is not cleared. If curPath is still null,
        // initFilePath scans rootPath.
        this.setCurrentFilePath(this.curPath);
    }

    /**
     * 设置选择的文件
     *
     * @param file 文件项
     */
    protected void setFileSelectedResult(XFile file) {
        // The check can veto the pick before any result or history is written. A null or empty
        // message lets the pick pass.
        if (this.fileChecker != null) {
            String errMsg = this.fileChecker.checkFile(file);
            if (!TextUtils.isEmpty(errMsg)) {
                this.toast(errMsg);
                return;
            }
        }
        // The caller gets the full path, while history keeps the containing folder so the next
        // visit opens there.
        this.setBetterResult("filePath", file.getPath());
        this.savePathHistory(file.getParentPath());
        this.onFileSelected(file);
        // With mIsFinishOnSelected false, as MainActivity sets it, the screen stays open after
        // onFileSelected.
        if (mIsFinishOnSelected) {
            this.finish();
        }
    }

    /**
     * 检查并设置当前文件路径
     *
     * @param filePath 检测的文件路径
     */
    public void setCurrentFilePath(String filePath) {
        this.setCurrentFilePath(filePath, false);
    }

    /**
     * 设置默认路径
     *
     * @param filePath 路径
     */
    public void setDefaultPath(String filePath) {
        this.setCurrentFilePath(filePath, true);
    }

    /**
     * 检查并设置当前文件路径
     *
     * @param filePath         检测的文件路径
     * @param isSetDefaultPath 是否设置为默认路径（启动时调用）
     */
    public void setCurrentFilePath(String filePath, boolean isSetDefaultPath) {
        // Passing isSetDefaultPath as true, as setDefaultPath does, also empties pathStack before
        // loading.
        this.curPath = filePath;
        this.initFilePath(filePath, isSetDefaultPath);
    }

    /**
     * 获取当前文件路径
     */
    public String getCurrentFilePath() {
        return curPath;
    }

    /**
     * 初始化文件路径
     *
     * @param filePath         文件路径
     * @param isSetDefaultPath 是否为默认路径（启动时调用）
     */
    private void initFilePath(String filePath, boolean isSetDefaultPath) {
        this.curPath = filePath;
        if (isSetDefaultPath) {
            this.pathStack.clear();
        }
        // The hook sees the path as given, before an empty or EMPTY_PATH value is swapped for
        // rootPath.
        this.onFilePathInitialized(filePath);
        // An empty path or the EMPTY_PATH placeholder falls back to the storage root.
        if (TextUtils.isEmpty(filePath) || filePath.equals(FilePathConfigs.EMPTY_PATH)) {
            this.curPath = this.rootPath;
            this.loadFiles(this.curPath);
            return;
        }
        // Loads without recording, so setting a path never pushes the previous folder.
        this.loadFiles(filePath);
    }

    /**
     * 是否正在加载文件
     */
    public boolean isFileLoading() {
        return mIsFileLoading.get();
    }

    /**
     * One-scan guard: loadFiles returns at once while the flag is set. Only _onScanFileResult
     * clears it, and every return path of a started scan reaches that method.
     */
    private void setIsFileLoading(boolean status) {
        mIsFileLoading.set(status);
    }

    /**
     * 文件扫描完成回调
     *
     * @param files         最终的文件列表
     * @param directoryPath 当前目录路径
     */
    protected abstract void onScanFileResult(List<XFile> files, String directoryPath);

    /**
     * 初始化参数
     */
    protected void initArgs(Bundle bundle) {

    }

    /**
     * 初始化视图
     */
    protected abstract void onCreateView(Bundle savedInstanceState);

    /**
     * 文件路径初始化回调
     */
    protected void onFilePathInitialized(String filePath) {
    }

    protected void onFileSelected(XFile file) {
    }

    protected abstract void scrollToPosition(int firstPosition, int topOffset);

    protected abstract int getFirstVisibleItemPosition();

    protected abstract int getFirstVisibleItemViewOffset();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) {
            return;
        }
        // For request code 11, a returned Uri has its grant made persistent and the waiting folder
        // is marked as granted.
        if (requestCode == 11) {
            Uri uri = data.getData();
            if (uri != null) {
                // 固化Uri的访问权限
                int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // Only the read and write bits were kept from the result flags, because
                // takePersistableUriPermission accepts no others.
                this.mContext.getContentResolver().takePersistableUriPermission(uri, takeFlags);
                // 添加具有权限的目录
                if (this.needPermissionPath != null) {
                    DocumentFileUtils.addPermissionPath(this.needPermissionPath);
                    this.needPermissionPath = null;
                }
            }
        }
    }

    /**
     * 文件列表的搜索/过滤是否开启了
     *
     * @return Boolean
     */
    protected boolean isFilterInputting() {
        // Subclasses with a filter override this. loadFiles and onBackPressed clear an active
        // filter before anything else.
        return false;
    }

    /**
     * 重置搜索条件
     */
    protected void resetFilter() {
    }

    /**
     * 加载指定路径的文件（不触发record）
     *
     * @param path 文件夹路径
     */
    protected void loadFiles(String path) {
        this.loadFiles(path, false);
    }

    /**
     * 加载指定路径的文件（可触发record）
     *
     * @param filePath    要扫描的路径
     * @param needRecords 是否保存当前record
     */
    protected void loadFiles(String filePath, boolean needRecords) {
        // 重置过滤条件
        if (this.isFilterInputting()) {
            this.resetFilter();
        }
        // 正在扫描文件
        if (this.isFileLoading()) {
            // A request made during a scan is dropped, not queued, although the filter was already
            // reset above.
            return;
        }
        // Set before recording. When needRecords is true, the old curPath and its current scroll
        // position are pushed before curPath changes.
        this.setIsFileLoading(true);
        // 保存记录
        if (needRecords) {
            // 旧的路径压入栈
            this.addPathStack(this.curPath);
        }
        // Null means no access at all. A pair with a null first means the folder needs a grant
        // from requestAndroidDataPermission. Otherwise first is the readable folder and second
        // names the listing mode.
        Pair<String, String> filePathPair = this.filePathCheck(filePath);
        this.mNoPermission = filePathPair == null;
        if (this.mNoPermission) {
            // 无权限
            this._onEmptyScanFileResult(filePath);
            return;
        }
        File[] curFiles = null;
        DocumentFile[] curDocumentFiles = null;
        // The empty list shown right after the request clears the loading flag, so a later reload
        // from either callback can run. onPass reloads without recording because the old path was
        // already pushed; onFailed reloads curPath.
        if (filePathPair.first == null) {
            // 请求权限
            AppPermissionUtils.requestAndroidDataPermission(new AppPermissionUtils.OnPermissionResultCallback() {
                @Override
                public void onPass() {
                    FileScanActivity.this.loadFiles(filePath, false);
                }

                @Override
                public void onFailed() {
                    FileScanActivity.this.loadFiles(curPath);
                }
            }, filePath);
            this._onEmptyScanFileResult(filePath);
            return;
        }
        // 扫描结果
        String canUsePath = filePathPair.first;
        // filePathCheck yields only "File" or "DocumentFile", so anything but "File" means
        // DocumentFile mode.
        boolean isFileMode = filePathPair.second.equals("File");

        // 扫描所有文件
        if (isFileMode) {
            // Android 13+ data/obb 根目录改为列出已安装应用对应的文件夹
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Below Android 13, or for other folders, curFiles stays null and the plain
                // listing below runs. On 13 and up, only apps with a launcher activity appear
                // here.
                if (FileUtils.equalsFilePath(FilePathConfigs.ANDROID_DATA_PATH, canUsePath)) {
                    curFiles = this.getAndroidDataPackageNames();
                } else if (FileUtils.equalsFilePath(FilePathConfigs.ANDROID_OBB_PATH, canUsePath)) {
                    curFiles = this.getAndroidObbPackageNames();
                }
            }
            if (curFiles == null) {
                // File模式
                curFiles = new File(canUsePath).listFiles();
                if (curFiles == null) {
                    // 文件夹不存在或无法读取
                    this._onEmptyScanFileResult(filePath);
                    return;
                }
            }
        } else {
            // DocumentFile模式
            DocumentFile file = DocumentFileUtils.parseDocumentFile(canUsePath);
            if (file == null) {
                // 文件夹不存在或无法读取
                this._onEmptyScanFileResult(filePath);
                return;
            }
            curDocumentFiles = file.listFiles();
        }
        // curPath moves only after listing succeeded; for a file path it becomes the file's parent
        // folder.
        this.curPath = canUsePath;
        // 编译结果集合
        List<XFile> resFolderList = new CopyOnWriteArrayList<>();
        // These lists are thread-safe because five scan threads add to them at once.
        List<XFile> resFileList = new CopyOnWriteArrayList<>();
        // 快速获取所有文件夹&&过滤指定类型文件
        if (curFiles != null) {
            // The wrapper carries filePath as requested, and fastScanFiles looks up the sort rule
            // by it.
            this.fastScanFiles(new FilesWrapper(filePath, curFiles), resFolderList, resFileList);
        } else {
            this.fastScanFiles(new FilesWrapper(filePath, curDocumentFiles), resFolderList, resFileList);
        }
        // 初始化状态
        this.mIsEmptyDirectory = resFolderList.isEmpty() && resFileList.isEmpty();
        // 非根目录添加返回箭头
        this.checkFileBackItem(resFolderList, filePath);
        // 合并返回结果集
        resFolderList.addAll(resFileList);
        // Emptiness was judged before the back items were added, so a folder holding only them
        // still counts as empty. The final order is root item, back item, sorted folders, then
        // sorted files.
        this._onScanFileResult(resFolderList);
    }

    /**
     * 对于非根目录添加返回箭头
     *
     * @param fileList 目标集合
     * @param filePath 文件路径
     */
    protected void checkFileBackItem(List<XFile> fileList, String filePath) {
        // Plain string checks: null, empty, "/" and rootPath get no items. Root is inserted after
        // back, both at index 0, so a subfolder's list starts with root and then its parent.
        if (filePath != null && !filePath.isEmpty() && !filePath.equals("/") && !this.rootPath.equals(filePath)) {
            fileList.add(0, XFile.createEmptyInstance(BaseFileListAdapter.BUTTON_FLAG_BACK, FileUtils.splitParentPath(filePath)));
            fileList.add(0, XFile.createEmptyInstance(BaseFileListAdapter.BUTTON_FLAG_ROOT, this.rootPath));
        }
    }

    private void _onScanFileResult(List<XFile> resFileList) {
        // Cleared before the callback so the subclass may start another load from inside it.
        this.setIsFileLoading(false);
        this.onScanFileResult(resFileList, this.curPath);
        // A popped scroll position is applied once; every other scan starts at the top.
        if (this.mStackVisiblePosition != null) {
            this.scrollToPosition(this.mStackVisiblePosition.position, this.mStackVisiblePosition.offset);
        } else {
            this.scrollToPosition(0, 0);
        }
        this.mStackVisiblePosition = null;
    }

    /**
     * 文件扫描失败
     *
     * @param filePath 文件夹路径
     */
    private void _onEmptyScanFileResult(String filePath) {
        // Every failure ends here with both flags set and only root and back items: no access, a
        // pending grant, or a folder that cannot be listed.
        List<XFile> fileList = new ArrayList<>();
        this.mIsEmptyDirectory = true;
        this.mNoPermission = true;
        // 非根目录添加返回箭头
        this.checkFileBackItem(fileList, filePath);
        // 回调结果
        this._onScanFileResult(fileList);
    }

    /**
     * 记录路径与相应的滚动位置
     *
     * @param path 路径
     */
    private void addPathStack(String path) {
        // The first visible item and its offset are stored with the path so onBackPressed can
        // restore them.
        this.pathStack.add(path, this.getFirstVisibleItemPosition(), this.getFirstVisibleItemViewOffset());
    }

    /**
     * 目录是否为空
     */
    protected boolean isEmptyDirectory() {
        return this.mIsEmptyDirectory;
    }

    /**
     * 快速获取所有文件夹&&过滤指定类型文件
     *
     * @param files         扫描路径下的所有文件
     * @param resFolderList 最终输出的文件夹列表
     * @param resFileList   最终输出的文件列表
     */
    private void fastScanFiles(FilesWrapper files, List<XFile> resFolderList, List<XFile> resFileList) {
        // Entries are split into five consecutive ranges, and the last range also takes the
        // remainder. For example, 23 entries give 4, 4, 4, 4 and 7, that is 0–4, 4–8, 8–12, 12–16
        // and 16–23. With fewer than five entries, only the last range has any.
        int threadNum = 5;
        ExecutorService executor = Executors.newFixedThreadPool(threadNum);
        CountDownLatch countDownLatch = new CountDownLatch(threadNum);
        int filesPerThread = files.length() / threadNum;
        int[] fileNums = {filesPerThread, filesPerThread, filesPerThread, filesPerThread, filesPerThread + files.length() % threadNum};
        int start = 0;
        for (int i = 0; i < threadNum; i++) {
            int end = start + fileNums[i];
            executor.execute(new ScanFileRunnable(start, end, files, this.fileTypes, resFolderList, resFileList, countDownLatch));
            start = end;
        }
        try {
            // Blocks the calling thread until all five runnables have counted down. If
            // interrupted, the lists are used as far as they got.
            countDownLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // 关闭线程池
        executor.shutdown();
        // Threads add in any order, so both lists are sorted afterwards by the rule for the
        // scanned folder.
        SortRule sortRule = FileUtils.getFileSortRule(files.getDirectoryPath());
        XFile.sort(resFolderList, sortRule);
        XFile.sort(resFileList, sortRule);
    }

    /**
     * 设置文件类型，全部小写
     *
     * @param types 文件后缀，小写
     */
    public void setTypes(String... types) {
        // Calling this with no arguments gives an empty array, which lets every file through.
        this.fileTypes = types;
    }

    /**
     * 设置历史Key
     *
     * @param historyNum 历史记录的Key
     */
    public void setHistoryNum(int historyNum) {
        this.historyNum = historyNum;
    }

    /**
     * 获取Key对应的历史路径
     *
     * @param key 历史记录的Key
     * @return String
     */
    protected static String getHistoryPath(int key) {
        // An empty entry, or a path that exists neither as a File nor through a granted
        // DocumentFile tree, falls back to ROOT_EXTERNAL_PATH.
        String path = SpUtils.getInstance(SP_NAME).getString("History" + key);
        boolean isExist = !TextUtils.isEmpty(path);
        if (isExist) {
            isExist = new File(path).exists();
            // 文件不存在时，通过已授权的DocumentFile检查
            if (!isExist && DocumentFileUtils.getPermissionPath(path) != null) {
                // A path under a granted tree may be invisible to File, so its existence is
                // checked again through its document Uri.
                DocumentFile file = DocumentFile.fromTreeUri(AppContext.getApplicationContext(),
                        Uri.parse(DocumentFileUtils.pathToDocumentUri(path)));
                isExist = (file != null && file.exists());
            }
        }
        if (!isExist) {
            return FilePathConfigs.ROOT_EXTERNAL_PATH;
        }
        return path;
    }

    /**
     * 设置选择文件之后文件Activity显示的操作
     *
     * @param isFinishOnSelected 是否结束Activity
     */
    public void setFinishOnSelected(boolean isFinishOnSelected) {
        this.mIsFinishOnSelected = isFinishOnSelected;
    }

    /**
     * 刷新失败空目录的提示文案
     */
    protected String getEmptyDirectoryTips() {
        // No-permission wins over the other texts. Null types (folders only) and an empty array
        // (all files) both give the empty-folder text; any list of types gives the no-ROM text.
        if (this.mNoPermission) {
            return this.getString(R.string.folder_no_permission);
        }
        String[] fileTypes = this.fileTypes;
        if (fileTypes == null || fileTypes.length == 0) {
            return this.getString(R.string.empty_folder);
        }
        return this.getString(R.string.no_rom_in_folder);
    }

    /**
     * 设置只搜索文件夹、空类型
     */
    public void setDirectoryOnly() {
        // With null, checkType rejects every file, so only folders are listed.
        this.fileTypes = null;
    }

    /**
     * 保存当前路径
     */
    private void savePathHistory(String path) {
        // apply writes asynchronously. The key follows historyNum as it is at the time of the
        // pick.
        SpUtils.getInstance(SP_NAME).putString("History" + historyNum, path).apply();
    }

    @Override
    public void onBackPressed() {
        // An active filter takes the first back press.
        if (this.isFilterInputting()) {
            this.resetFilter();
            return;
        }
        if (this.pathStack.isEmpty()) {
            super.onBackPressed();
        } else {
            // 找到上一页路径
            Pair<String, PositionOffset> pair = this.pathStack.pop();
            // The scroll position is set before loadFiles so the finished scan scrolls back.
            // Loading without recording keeps the popped path off the stack.
            this.mStackVisiblePosition = pair.second;
            this.loadFiles(pair.first);
        }
    }

    /**
     * 访问路径是否有权限
     * 只支持文件夹检查
     *
     * @param filePath 文件路径
     * @return null表示无权限，否则存在第一个可以读的路径
     */
    protected Pair<String, String> filePathCheck(String filePath) {
        // A file path is replaced by its parent first. Plain readable folders return "File". On
        // Android 11+, data or obb folders return "DocumentFile" with the path if a grant exists,
        // or with null if one is needed. Everything else returns null.
        if (filePath == null || filePath.isEmpty()) {
            filePath = "/";
        }
        File folderFile = new File(filePath);
        if (folderFile.isFile()) {
            String parent = folderFile.getParent();
            folderFile = new File(parent != null ? parent : "/");
        }
        if (folderFile.exists() && folderFile.canRead()) {
            String folderPath = folderFile.getPath();
            return new Pair<>(folderPath, "File");
        }
        // Android 11+ 限制data文件夹不能访问
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            PathCompareResult dataResult = FileUtils.isChildPathOrOwn(FilePathConfigs.ANDROID_DATA_PATH, folderFile.getPath());
            PathCompareResult obbResult = FileUtils.isChildPathOrOwn(FilePathConfigs.ANDROID_OBB_PATH, folderFile.getPath());
            if (dataResult.isChildOrOwn() || obbResult.isChildOrOwn()) {
                String localPath = null;
                // data/data,data/obb
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && (dataResult.isEqual() || obbResult.isEqual())) {
                    // On Android 13+, the data and obb roots themselves stay in File mode because
                    // loadFiles lists them by package. Their subfolders still need a grant.
                    return new Pair<>(folderFile.getPath(), "File");
                } else if (DocumentFileUtils.pathHasPermission(folderFile.getPath())) {
                    // 判断是否有权限
                    localPath = folderFile.getPath();
                }
                // localPath stays null without a grant, which makes loadFiles ask for one.
                return new Pair<>(localPath, "DocumentFile");
            }
        }
        // 其它未适配的没权限
        return null;
    }

    private File[] getAndroidDataPackageNames() {
        // Only apps with a launcher activity are considered. Each one's folder under
        // ANDROID_DATA_PATH is kept if that folder exists.
        List<File> list = new ArrayList<>();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> res = this.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : res) {
            String packageName = resolveInfo.activityInfo.packageName;
            File file = new File(FilePathConfigs.ANDROID_DATA_PATH, packageName);
            if (FileUtils.existsFile(file)) {
                list.add(file);
            }
        }
        return list.toArray(new File[0]);
    }

    private File[] getAndroidObbPackageNames() {
        // Same as getAndroidDataPackageNames, but for folders under ANDROID_OBB_PATH.
        List<File> list = new ArrayList<>();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> res = this.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : res) {
            String packageName = resolveInfo.activityInfo.packageName;
            File file = new File(FilePathConfigs.ANDROID_OBB_PATH, packageName);
            if (FileUtils.existsFile(file)) {
                list.add(file);
            }
        }
        return list.toArray(new File[0]);
    }

    /**
     * 扫描文件夹信息
     */
    public static class ScanFileRunnable implements Runnable {
        /**
         * Each runnable sorts its own range of these entries into the shared folder and file
         * lists, then counts the shared latch down once.
         */
        private final FilesWrapper files;
        private final String[] types;
        private final List<XFile> resDirectoryList;
        private final List<XFile> resFileList;
        /**
         * These paths are skipped outright; the shorter constructor passes an empty list.
         */
        private final List<String> excludedFilePathList;
        private final CountDownLatch countDownLatch;
        /**
         * Index range in files: start inclusive, end exclusive.
         */
        private final int start;
        private final int end;

        /**
         * @param start          开始下标
         * @param end            结束下标
         * @param files          扫描路径下的所有文件
         * @param types          所有允许的文件格式
         * @param folders        最终输出的文件夹列表
         * @param fileList       最终输出的文件
         * @param countDownLatch 计时器
         */
        public ScanFileRunnable(int start, int end, FilesWrapper files, String[] types, List<XFile> folders, List<XFile> fileList, CountDownLatch countDownLatch) {
            this(start, end, files, types, folders, fileList, new ArrayList<>(), countDownLatch);
        }

        /**
         * @param start                 开始下标
         * @param end                   结束下标
         * @param files                 扫描路径下的所有文件
         * @param types                 所有允许的文件格式
         * @param fileFolderList        最终输出的文件夹列表
         * @param fileList              最终输出的文件
         * @param excludedFilePathList  不允许扫描的文件路径
         * @param countDownLatch        计时器
         */
        public ScanFileRunnable(int start, int end, FilesWrapper files, String[] types, List<XFile> fileFolderList, List<XFile> fileList, List<String> excludedFilePathList, CountDownLatch countDownLatch) {
            this.start = start;
            this.end = end;
            this.files = files;
            this.types = types;
            this.resDirectoryList = fileFolderList;
            this.resFileList = fileList;
            this.excludedFilePathList = excludedFilePathList;
            this.countDownLatch = countDownLatch;
        }

        @Override
        public void run() {
            XFile xFile;
            String filePath;
            String fileName;
            for (int i = this.start; i < this.end; i++) {
                xFile = this.files.getXFile(i);
                filePath = xFile.getPath();
                if (this.excludedFilePathList.contains(filePath)) {
                    // 晚期过滤，过滤部分屏蔽文件夹
                    continue;
                }
                fileName = xFile.getName();
                // Null, empty and dot-prefixed names are skipped, for folders and files alike.
                if (fileName == null || fileName.length() == 0 || fileName.charAt(0) == '.') {
                    // 过滤隐藏文件夹
                    continue;
                }
                // Folders are kept whatever the types; files only when checkType accepts the name.
                if (xFile.isDirectory()) {
                    this.resDirectoryList.add(xFile);
                } else if (this.checkType(fileName)) {
                    this.resFileList.add(xFile);
                }
            }
            // Counted down once per runnable after its range is done, which is what the latch of
            // five waits for.
            this.countDownLatch.countDown();
        }

        private boolean checkType(String name) {
            if (this.types == null) {
                // 不需要匹配文件
                return false;
            }
            if (this.types.length == 0) {
                // 匹配所有文件
                return true;
            }
            // 文件后缀是否在允许的格式中
            String suffix = FileUtils.subFileEnd(name);
            // Exact, case-sensitive match against the suffix FileUtils.subFileEnd returns, hence
            // the lowercase rule for types.
            for (String item : this.types) {
                if (suffix.equals(item)) {
                    return true;
                }
            }
            return false;
        }
    }
}
