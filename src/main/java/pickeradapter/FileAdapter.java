package pickeradapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import pickercallbacks.DialogItemCallbacks;
import pickercallbacks.TitleAware;
import pickermodel.FileItem;
import pickermodel.PickerConfig;
import pickerresources.FilePickerIds;
import pickerresources.FilePickerLayouts;

/**
 * The rows of the picker's list, read from the dialog's items. A row whose entry may be chosen
 * has a check box; in selection mode 0 a new check replaces the old one. Rows report taps to the
 * item callbacks, and a tap on a checkable file also toggles its check.
 */
public class FileAdapter extends RecyclerView.Adapter<FileAdapter.ViewHolder> {

    private final Context context;
    private final List<FileItem> items;
    private final PickerConfig config;
    private final List<String> selectedPaths = new ArrayList<>();
    private DialogItemCallbacks itemCallbacks;
    private TitleAware selectionCallbacks;

    public FileAdapter(Context context, List<FileItem> items, PickerConfig config) {
        this.context = context;
        this.items = items;
        this.config = config;
    }

    public void setItemCallbacks(DialogItemCallbacks itemCallbacks) {
        this.itemCallbacks = itemCallbacks;
    }

    public void setSelectionCallbacks(TitleAware selectionCallbacks) {
        this.selectionCallbacks = selectionCallbacks;
    }

    /** The checked paths, in the order they were checked. */
    public List<String> getSelectedPaths() {
        return new ArrayList<>(selectedPaths);
    }

    /** Checks path; in selection mode 0 it replaces any other. */
    public void addSelectedPath(String path) {
        if (config.selectionMode == 0)
            selectedPaths.clear();
        if (!selectedPaths.contains(path))
            selectedPaths.add(path);
    }

    /**
     * Whether the row gets a check box: not the entry that leads up, an entry of the chosen type,
     * and only where Select returns the checks (multi mode, or files and folders in mode 0).
     */
    private boolean isCheckable(FileItem item) {
        if ("...".equals(item.getName()) || (config.selectionMode == 0 && config.selectionType != 2))
            return false;
        boolean directory = item.getFile().isDirectory();
        return config.selectionType == 2 || (config.selectionType == 1) == directory;
    }

    private void toggle(ViewHolder holder, FileItem item) {
        String path = item.getFile().getPath();
        if (selectedPaths.contains(path))
            selectedPaths.remove(path);
        else
            addSelectedPath(path);
        holder.checkBox.setChecked(selectedPaths.contains(path));
        if (selectionCallbacks != null)
            selectionCallbacks.onSelectionChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(FilePickerLayouts.item_file_picker, parent, false);
        ViewHolder holder = new ViewHolder(view);
        holder.checkBox.setOnClickListener(v -> {
            int position = holder.getBindingAdapterPosition();
            if (position != RecyclerView.NO_POSITION)
                toggle(holder, items.get(position));
        });
        view.setOnClickListener(v -> {
            int position = holder.getBindingAdapterPosition();
            if (position == RecyclerView.NO_POSITION)
                return;
            FileItem item = items.get(position);
            if (isCheckable(item) && !item.getFile().isDirectory())
                toggle(holder, item);
            if (itemCallbacks != null)
                itemCallbacks.onItemClick(v, position);
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        FileItem item = items.get(position);
        holder.name.setText(item.getName());
        holder.checkBox.setVisibility(isCheckable(item) ? View.VISIBLE : View.GONE);
        holder.checkBox.setChecked(selectedPaths.contains(item.getFile().getPath()));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final CheckBox checkBox;

        ViewHolder(View view) {
            super(view);
            name = view.findViewById(FilePickerIds.file_name);
            checkBox = view.findViewById(FilePickerIds.file_check);
        }
    }
}
