/*
 * Shows a Drive folder. show runs the refresh and the listing on the shared worker thread, then ui
 * posts setRows back to the main thread. setRows rebuilds the rows list and the adapter together,
 * so a list position maps to the same entry in both, and a null row stands for the parent link.
 * Opening fetches a local copy and hands it to the engine. Saving takes a new temp path from the
 * folder, has the engine write into it on the UI thread, and then uploads it on the worker. The
 * static openedPath and openedName let a save keep the name the drawing had on Drive.
 */
package com.syretix.cad.gdrive;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sheng.gna.cad.R;
import com.syretix.cad.gx.jdroid;
import com.syretix.cad.ui.TextPrompt;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Browses Google Drive: a folder's entries (".." first, then folders, then files), opening a
 * drawing, saving the open drawing into the folder, search, new folder and refresh. Drive is
 * reached on one worker thread and the results are shown on the UI thread.
 */
public class DriveBrowserFragment extends Fragment {

    /**
     * One daemon thread shared by every instance, so Drive calls run one at a time in the order
     * they were submitted and do not keep the process alive.
     */
    static final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "drive");
        thread.setDaemon(true);
        return thread;
    });

    // The drawing last opened from Drive: its cached file and its name there, so it saves back
    private static String openedPath;
    private static String openedName;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Parallel to the adapter's labels: index i is the entry behind label i, with null for the
     * ".." row.
     */
    private final ArrayList<CloudEntry> rows = new ArrayList<CloudEntry>();
    /**
     * The folder on screen. It is set only on the UI thread, once that folder's listing has been
     * read.
     */
    private DriveFile folder;
    /**
     * Target of the ".." row; for search results it is the searched folder, so ".." leads back out
     * of the results.
     */
    private CloudEntry up;
    private TextView title;
    private ArrayAdapter<String> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Starts at the Drive root whenever the fragment is created; onResume then loads it.
        folder = DriveRoot.get(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        title = new TextView(getActivity());
        layout.addView(title);
        ListView list = new ListView(getActivity());
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            CloudEntry entry = rows.get(position);
            // The null row is "..". A folder is browsed into and any other entry is opened as a
            // drawing.
            if (entry == null)
                show((DriveFile) up, false);
            else if (entry.isFolder())
                show((DriveFile) entry, false);
            else
                open((DriveFile) entry);
        });
        layout.addView(list);
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Uses the stored listing unless it is stale; the refresh menu item forces a new read.
        show(folder, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.drive, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Captured before any prompt opens, so moving to another folder meanwhile does not change
        // where a search or a new folder goes.
        final DriveFile dir = folder;
        switch (item.getItemId()) {
            case R.id.drive_save:
                save(dir);
                return true;
            case R.id.drive_search:
                TextPrompt.show(getActivity(), R.string.drive_search, null, text -> worker.execute(() -> {
                    final ArrayList<CloudEntry> found = new ArrayList<CloudEntry>();
                    // found::add returns true for every entry, so the visitor never stops the
                    // search early.
                    dir.search(text, false, found::add);
                    // Results are labelled with full paths, which tells apart entries that have
                    // the same name.
                    ui(() -> setRows(getString(R.string.drive_found, text), dir, found.toArray(new CloudEntry[0]), true));
                }));
                return true;
            case R.id.drive_new_folder:
                TextPrompt.show(getActivity(), R.string.drive_new_folder, null, text -> worker.execute(() -> {
                    // createFolders true makes the missing folders named by text, and null means
                    // that failed. show called here only queues a reload behind this task, which
                    // happens either way.
                    if (dir.resolvePath(text, true) == null)
                        ui(() -> toast(getString(R.string.drive_folder_failed, text)));
                    show(dir, false);
                }));
                return true;
            case R.id.drive_refresh:
                show(dir, true);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void show(final DriveFile dir, final boolean refresh) {
        worker.execute(() -> {
            // An IOException is only printed, and the listing held so far is still shown.
            try {
                if (refresh)
                    dir.refresh();
                else
                    dir.refreshIfStale();
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
            final CloudEntry[] entries = dir.getListing().entries;
            ui(() -> {
                // folder changes only here, after the new folder's entries are in hand.
                folder = dir;
                setRows(dir.getPath(), dir.getParent(), entries, false);
            });
        });
    }

    /**
     * Shows entries under heading, with a ".." row leading to upEntry when there is one.
     */
    private void setRows(String heading, CloudEntry upEntry, CloudEntry[] entries, boolean fullPaths) {
        title.setText(heading);
        up = upEntry;
        rows.clear();
        adapter.clear();
        // The root has no parent, so its list gets no ".." row.
        if (up != null) {
            rows.add(null);
            adapter.add("..");
        }
        for (CloudEntry entry : entries) {
            rows.add(entry);
            String label = fullPaths ? entry.getPath() : entry.getName();
            adapter.add(entry.isFolder() ? label + "/" : label);
        }
    }

    private void open(DriveFile entry) {
        final DriveFile dir = (DriveFile) entry.getParent();
        final String name = entry.getName();
        worker.execute(() -> {
            // Flag 1 fetches the current content, so path is a readable local copy or null.
            final String path = dir.getLocalPath(name, 1);
            ui(() -> {
                // openedPath and openedName change only when the engine opens the file. Otherwise
                // a later save falls back to the drawing file's own name.
                if (path != null && jdroid.open(path)) {
                    openedPath = path;
                    openedName = name;
                }
                else
                    toast(getString(R.string.drive_open_failed, name));
                // The engine has read the drawing, so the cached copy is no longer held
                dir.removeTemp(path, name, 1);
            });
        });
    }

    private void save(final DriveFile dir) {
        // Reads the engine's CDOC variable for the current drawing's file path. If that is the
        // file last opened from Drive, the Drive name is reused. For example, a drawing opened as
        // plan.dwg saves back as plan.dwg rather than under the local file's name.
        String document = (String) jdroid.call("getvar", new Object[] {"CDOC"})[0];
        final String name = document.equals(openedPath) ? openedName : new File(document).getName();
        worker.execute(() -> {
            // Flag 0 fetches nothing and returns a new temp path for the engine to write to.
            final String temp = dir.getLocalPath(name, 0);
            ui(() -> {
                // The engine writes on the UI thread; if it fails, the partial temp file is
                // deleted and nothing is uploaded.
                if (temp == null || !jdroid.save(temp)) {
                    if (temp != null)
                        new File(temp).delete();
                    toast(getString(R.string.drive_save_failed, name));
                    return;
                }
                worker.execute(() -> {
                    // Flag 2 uploads the temp file as name in dir, on the worker rather than the
                    // UI thread.
                    final boolean saved = dir.removeTemp(temp, name, 2);
                    ui(() -> toast(getString(saved ? R.string.drive_saved : R.string.drive_save_failed, name)));
                    show(dir, false);
                });
            });
        });
    }

    // Runs on the UI thread while the fragment is still shown
    private void ui(final Runnable task) {
        // isAdded is checked when the task runs, not when it is posted, because the worker can
        // finish after the fragment is detached. At that point getString throws and getActivity
        // returns null.
        handler.post(() -> {
            if (isAdded())
                task.run();
        });
    }

    private void toast(String text) {
        Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
    }
}
