/*
 * Asks the recorder for its file list with cmd 3015 when the screen opens and converts the XML
 * reply to JSON. sortFiles puts each entry into one of three static lists on VLCApplication
 * according to the folder in its FPATH, and showFiles rebuilds the screen as one titled group per
 * non-empty list. Photo rows load a thumbnail from the recorder over HTTP, while other rows hide
 * the image. A network error, a reply without LIST, or an entry lacking File, FPATH, NAME or TIME
 * shows the getFilesFail toast.
 */
package com.alririx.dzcl.module.files_manager;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.alririx.dzcl.R;
import com.alririx.dzcl.base.BaseActivity;
import com.alririx.dzcl.common.utils.XmlToJson;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.VLCApplication;

/**
 * 文件管理：列出记录仪里的录像、照片和锁定录像
 */
public class FilesManager extends BaseActivity {
    private LinearLayout filesList;
    private TextView noFiles;

    @Override
    protected int setViewId() {
        return R.layout.files_manager;
    }

    @Override
    protected void findView() {
        filesList = (LinearLayout) findViewById(R.id.files_list);
        noFiles = (TextView) findViewById(R.id.no_files);
    }

    @Override
    protected void init() {
    }

    @Override
    protected void initEvents() {
    }

    @Override
    protected void loadData() {
        StringRequest request = new StringRequest(Request.Method.GET, "http://" + VLCApplication.DVR_IP + ":80/?custom=1&cmd=3015", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                // A reply that is not XML becomes an empty object, which sortFiles rejects for
                // lacking LIST, so it ends in the same toast as a network error.
                JSONObject json = XmlToJson.convertXml2Json(s);
                try {
                    sortFiles(json);
                    showFiles();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(FilesManager.this, R.string.getFilesFail, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(FilesManager.this, R.string.getFilesFail, Toast.LENGTH_SHORT).show();
            }
        });
        // Timeout of 500000 ms with 0 retries: a slow listing is waited for but never sent again.
        request.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(request);
    }

    /**
     * 按 FPATH 的目录分类：MOVIE 为录像，PHOTO 为照片，RO 为锁定录像。
     */
    private void sortFiles(JSONObject json) throws JSONException {
        // Checked before the lists are cleared, so a reply without LIST leaves the previously
        // sorted lists as they were.
        if (!json.has("LIST")) {
            throw new JSONException("no LIST");
        }
        // The lists are static and outlive this screen, so without clearing them a reload would
        // add every entry a second time.
        VLCApplication.dvrVideoList.clear();
        VLCApplication.dvrPhotoList.clear();
        VLCApplication.lockVideoList.clear();
        JSONObject list = json.optJSONObject("LIST");
        Object all = list == null ? null : list.opt("ALLFile");
        // XmlToJson yields a JSONArray only when ALLFile repeats. A single ALLFile is an object
        // and is wrapped into a one-item array, and a missing or text-only ALLFile gives an empty
        // array.
        JSONArray files = all instanceof JSONArray ? (JSONArray) all : new JSONArray();
        if (all instanceof JSONObject) {
            files.put(all);
        }
        for (int i = 0; i < files.length(); i++) {
            // Each ALLFile must hold a File object; anything else throws JSONException and aborts
            // the whole listing.
            JSONObject file = files.getJSONObject(i).getJSONObject("File");
            String path = file.getString("FPATH");
            // The tests run in this order, so a path containing both \MOVIE\ and \RO\ counts as
            // locked. A path with none of the three folders is left out of every list.
            if (path.contains("\\RO\\")) {
                VLCApplication.lockVideoList.add(file);
            } else if (path.contains("\\PHOTO\\")) {
                VLCApplication.dvrPhotoList.add(file);
            } else if (path.contains("\\MOVIE\\")) {
                VLCApplication.dvrVideoList.add(file);
            }
        }
        // True only when all three lists are empty, which also happens when every entry had an
        // unrecognised folder.
        VLCApplication.noOneFile = VLCApplication.dvrVideoList.isEmpty() && VLCApplication.dvrPhotoList.isEmpty()
                && VLCApplication.lockVideoList.isEmpty();
    }

    private void showFiles() throws JSONException {
        // Removes the rows of an earlier load before the groups are added again.
        filesList.removeAllViews();
        noFiles.setVisibility(VLCApplication.noOneFile ? View.VISIBLE : View.GONE);
        showGroup(R.string.videoFiles, VLCApplication.dvrVideoList, false);
        showGroup(R.string.photoFiles, VLCApplication.dvrPhotoList, true);
        showGroup(R.string.lockFiles, VLCApplication.lockVideoList, false);
    }

    private void showGroup(int title, ArrayList<Object> files, boolean photo) throws JSONException {
        // An empty list adds no header and no rows.
        if (files.isEmpty()) {
            return;
        }
        TextView header = (TextView) getLayoutInflater().inflate(R.layout.files_group, filesList, false);
        // The header carries the count, e.g. three videos give the title followed by " (3)".
        header.setText(getString(title) + " (" + files.size() + ")");
        filesList.addView(header);
        for (Object item : files) {
            JSONObject file = (JSONObject) item;
            View row = getLayoutInflater().inflate(R.layout.files_item, filesList, false);
            ((TextView) row.findViewById(R.id.file_name)).setText(file.getString("NAME"));
            ((TextView) row.findViewById(R.id.file_time)).setText(file.getString("TIME"));
            ImageView picture = (ImageView) row.findViewById(R.id.file_picture);
            if (photo) {
                // A:\CARDV\PHOTO\xxx.JPG 对应 http://记录仪/CARDV/PHOTO/xxx.JPG
                String path = file.getString("FPATH");
                // Only the text from the first backslash on is kept, and every backslash becomes a
                // slash. The URL names no port, so HTTP's default port is used.
                String url = "http://" + VLCApplication.DVR_IP + path.substring(path.indexOf('\\')).replace('\\', '/');
                ImageLoader.getInstance().displayImage(url, picture);
            } else {
                // Non-photo rows hide the image view instead of loading a picture.
                picture.setVisibility(View.GONE);
            }
            filesList.addView(row);
        }
    }

    public void closeFiles(View view) {
        finish();
    }
}
