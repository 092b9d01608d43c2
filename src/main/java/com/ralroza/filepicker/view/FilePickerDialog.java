/*
 * Lists the contents of a directory in a RecyclerView and reports the chosen paths to a
 * FilePickerListener. loadDirectory fills the shared items list through FileUtils.loadFilesAsync;
 * the adapter displays that same list and calls back into this dialog on clicks and selection
 * changes. Entering a subdirectory puts a "..." item for the parent into the load, which
 * onBackPressed later uses to go up. show() waits for read-storage permission, and on the first
 * show the superclass's show runs onCreate, which loads the start directory.
 */
package com.ralroza.filepicker.view;

import android.Manifest;
import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.ralroza.widget.MarqueeTextView;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import permission.PermissionCallback;
import permission.PermissionManager;

import pickerresources.FilePickerIds;
import pickerresources.FilePickerLayouts;
import pickerresources.FilePickerStrings;

import pickercallbacks.DialogItemCallbacks;
import pickercallbacks.FilePickerListener;
import pickercallbacks.TaskCallbacks;
import pickercallbacks.TitleAware;

import pickeradapter.FileAdapter;

import pickermodel.FileItem;
import pickermodel.PickerConfig;

import pickerutils.FileFilterHelper;
import pickerutils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"deprecation", "MagicConstant"})
public class FilePickerDialog extends AppCompatDialog implements DialogItemCallbacks, TitleAware {

    private FileAdapter adapter;
    // The same list instance is filled by the load task and read by the adapter. It is cleared on
    // dismiss.
    private final List<FileItem> items;
    // This is the result returned for selectionMode 0 with selectionType 1. It is set to rootDir
    // when permission is granted, and to each directory clicked afterwards.
    private String currentPath = null;
    private FileFilterHelper fileFilter;
    private TextView titleView, dirNameView;
    private RecyclerView fileList;
    private PickerConfig settings;
    private FilePickerListener listener;
    private Button selectButton;
    // Holds only the latest load, which is cancelled when a new load starts or the dialog is
    // dismissed.
    private AsyncTask loadTask;
    private CircularProgressIndicator progressBar;
    // When non-null, this text replaces the directory name in the header.
    private String customTitle = null;
    private MarqueeTextView pathView;

    public FilePickerDialog(Context context) {
        this(context, new PickerConfig());
    }

    public FilePickerDialog(Context context, PickerConfig settings) {
        super(context);
        this.settings = settings;
        // Built from the constructor's settings. setSettings replaces both the settings and this
        // filter.
        fileFilter = new FileFilterHelper(settings);
        items = new ArrayList<>();
    }

    private void onSelectClick(View v) {
        // In this combination, the result is the directory currently open rather than any adapter
        // selection, and the dialog always closes.
        if (settings.selectionMode == 0 && settings.selectionType == 1) {
            if (listener != null)
                listener.onFilesSelected(Collections.singletonList(currentPath));
            this.dismiss();
            return;
        }
        List<String> files = adapter.getSelectedPaths();
        // An empty selection keeps the dialog open and shows a toast instead.
        if (files.size() > 0) {
            if (listener != null)
                listener.onFilesSelected(files);
            this.dismiss();
        } else
            Toast.makeText(getContext(), FilePickerStrings.msg_no_files_or_folder_selected, Toast.LENGTH_SHORT).show();
    }

    private void onCancelClick(View v) {
        this.cancel();
    }

    @Override
    public void onItemClick(View view, int position) {
        // Out-of-range positions are ignored, for example a click arriving after dismiss has
        // cleared the list.
        if (items.size() <= position || position < 0)
            return;
        FileItem item = items.get(position);
        if (settings.selectionMode == 0) {
            // In selectionMode 0, any directory click updates currentPath before the type checks
            // below.
            if (item.getFile().isDirectory())
                currentPath = item.getFile().getPath();
            File file = item.getFile();
            // Clicking an existing file with selectionType 0 selects it, reports the adapter's
            // selection and closes the dialog straight away.
            if (settings.selectionType == 0 && file.exists() && file.isFile()) {
                adapter.addSelectedPath(file.getPath());
                if (listener != null)
                    listener.onFilesSelected(adapter.getSelectedPaths());
                this.dismiss();
                return;
            } else if (settings.selectionType == 1 && file.exists() && file.isDirectory()) {
                if (file.canRead()) {
                    dirNameView.setText(file.getName());
                    updateTitleVisibility();
                    pathView.setText(FileUtils.getDisplayPath(getContext(), file));
                    // The root is recognised by its name, not its full path. Any directory with
                    // the same name as rootDir therefore gets no "..." parent item.
                    if (!file.getName().equals(settings.rootDir.getName())) {
                        FileItem backItem = new FileItem(file.getParentFile());
                        backItem.setName("...");
                        loadDirectory(backItem, file);
                    } else {
                        loadDirectory(null, file);
                    }
                } else
                    Toast.makeText(getContext(), FilePickerStrings.msg_cannot_be_accessed, Toast.LENGTH_SHORT).show();
                // Returning here stops the general directory branch below from loading the same
                // directory a second time.
                return;
            }
        }
        // This branch is reached for every selectionMode other than 0, and for mode 0 clicks not
        // handled above. In it, any directory click navigates into that directory.
        if (item.getFile().isDirectory()) {
            currentPath = item.getFile().getPath();
            File file = new File(currentPath);
            // currentPath has already changed even when the directory is unreadable and only the
            // toast appears.
            if (file.canRead()) {
                dirNameView.setText(file.getName());
                updateTitleVisibility();
                pathView.setText(FileUtils.getDisplayPath(getContext(), file));
                if (!file.getName().equals(settings.rootDir.getName())) {
                    FileItem backItem = new FileItem(file.getParentFile());
                    backItem.setName("...");
                    loadDirectory(backItem, file);
                } else {
                    loadDirectory(null, file);
                }
            } else
                Toast.makeText(getContext(), FilePickerStrings.msg_cannot_be_accessed, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSelectionChanged() {
        int count = adapter.getSelectedPaths().size();
        if (count == 0) {
            selectButton.setText(getContext().getString(FilePickerStrings.select));
        } else {
            // For example, three selected paths give the label "<select> (3) ", with a trailing
            // space.
            String text = getContext().getString(FilePickerStrings.select) + " (" + count + ") ";
            selectButton.setText(text);
        }
        if (settings.selectionMode == 0)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void dismiss() {
        // A pending load is cancelled and the list is emptied. A later show relies on the
        // permission callback to reload.
        if (loadTask != null)
            loadTask.cancel(true);
        items.clear();
        super.dismiss();
    }

    private void loadDirectory(FileItem backItem, File file) {
        // cancel(true) also allows the running task to be interrupted, so an older directory's
        // load stops being the tracked one.
        if (loadTask != null)
            loadTask.cancel(true);
        loadTask = FileUtils.loadFilesAsync(items, backItem, file, fileFilter, new TaskCallbacks() {
            @Override
            public void onStart() {
                // The list stays hidden behind the progress indicator until onFinish. onFinish
                // then notifies the adapter, because the task has changed items.
                fileList.setVisibility(View.GONE);
                progressBar.show();
            }

            @Override
            public void onFinish() {
                progressBar.hide();
                fileList.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();
            }
        });
    }

    public void setListener(FilePickerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBackPressed() {
        String dirName = dirNameView.getText().toString();
        // An empty list, as with a failed load, lets back close the dialog.
        if (items.size() > 0) {
            if (dirName.equals(settings.rootDir.getName())) {
                super.onBackPressed();
            } else {
                // The first item is taken as the parent to return to. For example, inside /r/a/b,
                // items[0] is /r/a, so back loads /r/a with a "..." item for /r.
                File file = items.get(0).getFile();
                currentPath = file.getPath();
                dirNameView.setText(file.getName());
                pathView.setText(FileUtils.getDisplayPath(getContext(), file));
                if (!file.getName().equals(settings.rootDir.getName())) {
                    FileItem backItem = new FileItem(file.getParentFile());
                    backItem.setName("...");
                    loadDirectory(backItem, file);
                } else {
                    loadDirectory(null, file);
                }
            }
            updateTitleVisibility();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(FilePickerLayouts.dialog_file_picker);
        Rect rect = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        // The dialog takes 96% of the visible display frame. For example, a 1080×2000 frame gives
        // a 1036×1920 window after truncation.
        window.setLayout((int) (rect.width() * .96f), (int) (rect.height() * .96f));

        fileList = findViewById(FilePickerIds.file_list);
        progressBar = findViewById(FilePickerIds.progress_bar);
        selectButton = findViewById(FilePickerIds.select);
        dirNameView = findViewById(FilePickerIds.dname);
        titleView = findViewById(FilePickerIds.title);
        pathView = findViewById(FilePickerIds.dir_path);

        // With selectionMode 0 and selectionType 0, a file click already selects and closes the
        // dialog, so no select button is shown.
        if (settings.selectionMode == 0 && settings.selectionType == 0)
            selectButton.setVisibility(View.GONE);
        selectButton.setOnClickListener(this::onSelectClick);
        findViewById(FilePickerIds.cancel).setOnClickListener(this::onCancelClick);

        adapter = new FileAdapter(getContext(), items, settings);
        adapter.setItemCallbacks(this);
        adapter.setSelectionCallbacks(this);
        fileList.setAdapter(adapter);
        fileList.setHasFixedSize(true);

        selectButton.setText(getContext().getString(FilePickerStrings.select));

        File startDir;
        // When rootDir is missing or is not a directory, errorDir is opened instead.
        if (settings.rootDir.exists() && settings.rootDir.isDirectory())
            startDir = settings.rootDir;
        else
            startDir = settings.errorDir;
        dirNameView.setText(startDir.getName());
        pathView.setText(FileUtils.getDisplayPath(getContext(), startDir));
        // This applies any title set before onCreate, when the views were still null.
        updateTitleVisibility();
        loadDirectory(null, startDir);
    }

    public void setSettings(PickerConfig settings) {
        this.settings = settings;
        fileFilter = new FileFilterHelper(settings);
    }

    private void updateTitleVisibility() {
        // setTitle can run before onCreate has found the views. The title is kept in customTitle
        // and applied once the views exist.
        if (titleView == null || dirNameView == null)
            return;
        // Only VISIBLE and INVISIBLE are swapped, so both views keep their layout space. A view
        // set to GONE is left unchanged.
        if (customTitle != null) {
            if (titleView.getVisibility() == View.INVISIBLE) {
                titleView.setVisibility(View.VISIBLE);
            }
            titleView.setText(customTitle);
            if (dirNameView.getVisibility() == View.VISIBLE) {
                dirNameView.setVisibility(View.INVISIBLE);
            }
        } else {
            if (titleView.getVisibility() == View.VISIBLE) {
                titleView.setVisibility(View.INVISIBLE);
            }
            if (dirNameView.getVisibility() == View.INVISIBLE) {
                dirNameView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // A null title brings back the directory name view.
        customTitle = (title != null) ? title.toString() : null;
        updateTitleVisibility();
    }

    @Override
    public void show() {
        // The dialog appears only after read-storage permission is granted. On grant, currentPath
        // is reset to rootDir, which a dialog shown before lists again: dismiss cleared its list.
        PermissionManager.with(getContext())
                .permissions(Manifest.permission.READ_EXTERNAL_STORAGE)
                .callback(new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        // adapter is still null before the first show. In that case onCreate,
                        // triggered by the superclass's show, loads the start directory itself.
                        currentPath = settings.rootDir.getPath();
                        if (adapter != null) {
                            dirNameView.setText(settings.rootDir.getName());
                            pathView.setText(FileUtils.getDisplayPath(getContext(), settings.rootDir));
                            loadDirectory(null, settings.rootDir);
                        }
                        // The callback overrides only onGranted, so the dialog is shown only from
                        // here.
                        FilePickerDialog.super.show();
                    }
                })
                .request();
    }
}
