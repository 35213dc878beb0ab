/*
 * Runs a slot export or import for a Unity game, then closes itself. onCreate reads the extras to
 * choose the flow. Export checks storage permission, then gets a target from the system
 * create-document picker (API 21 and up) or a fixed external-storage path, and token_save zips the
 * slot's .xml and .jpg files there. Import picks a zip the same way, and token_load writes its
 * course.xml entry over the slot's .xml file. A successful import sends "success" to the named
 * Unity object and method. The flows end in back(), which finishes the activity.
 */
package jp.gr.java_conf.dbit.mor_android_plugin;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.provider.DocumentFile;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class StorageActivity extends Activity {

    /**
     * Permission request codes; onRequestPermissionsResult uses them to tell whether export or
     * import resumes once the permission is granted.
     */
    private final int REQUEST_PERMISSION_STORE = 522000;
    private final int REQUEST_PERMISSION_RESTORE = 522001;
    /**
     * Picker request codes, matched in onActivityResult to tell a created target file from an
     * opened source file.
     */
    private static final int intent_request_file_create = 522002;
    private static final int intent_request_file_open = 522003;
    /**
     * Fixed name under the external storage root, used below API 21 by both export and import, so
     * an import reads the file that an export wrote.
     */
    private static final String backupfilename = "MoR_Course.zip";
    /**
     * Joined to data_name with no separator, so it must end in one: dir "/files/" with slot 3
     * gives "/files/slot3.xml" and "/files/slot3.jpg".
     */
    private String data_dir;
    private String data_name;
    /**
     * Set only in the import branch of onCreate and read only by load_success_callback.
     */
    private String callback_objctname;
    private String callback_methodname;
    /**
     * Kept so that each new toast can cancel the one still showing.
     */
    Toast toastobj = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        // Started without extras, the activity has nothing to do and closes at once.
        if(bundle == null){
            finish();
            return;
        }
        String type = bundle.getString("type");
        this.data_dir = bundle.getString("dir");
        // Bundle.getInt returns 0 for a missing key, so an absent "slot" extra selects "slot0".
        this.data_name = "slot"+bundle.getInt("slot");

        // Any type other than "export" runs the import flow.
        if(type.equals("export")){
            course_export();
        }
        else {
            callback_objctname = bundle.getString("objctname");
            callback_methodname = bundle.getString("methodname");
            course_import();
        }
    }


    public void course_export(){
        // Below API 23 permissions are granted at install time, so the work starts at once;
        // otherwise it resumes in onRequestPermissionsResult.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = { Manifest.permission.READ_EXTERNAL_STORAGE };
            requestPermissions(permissions, REQUEST_PERMISSION_STORE);
        }
        else{
            _backup_store();
        }
    }

    public void course_import(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = { Manifest.permission.READ_EXTERNAL_STORAGE };
            requestPermissions(permissions, REQUEST_PERMISSION_RESTORE);
        }
        else{
            _backup_restore();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults){
        // If the permission is denied, nothing runs and the activity finishes.
        if( requestCode == REQUEST_PERMISSION_STORE || requestCode == REQUEST_PERMISSION_RESTORE){
            // Only one permission is requested, so only the first result is checked.
            if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                if (requestCode == REQUEST_PERMISSION_STORE) {
                    _backup_store();
                }
                if (requestCode == REQUEST_PERMISSION_RESTORE) {
                    _backup_restore();
                }
            }
            else {
                back();
            }
        }
        else {
            // Request codes that belong to neither flow are passed to the base class.
            super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        }
    }

    private void _backup_store(){
        // From API 21 the user picks the target through the storage access framework, and
        // onActivityResult receives its URI.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/zip");
            Calendar cal = Calendar.getInstance();
            // Calendar.MONTH counts from zero, hence the +1; month and day are padded to two
            // digits, so the suggested name reads MoR_Course_YYYYMMDD.zip.
            String defaultname = String.format( "MoR_Course_%04d%02d%02d.zip",
                    cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DAY_OF_MONTH));
            intent.putExtra(Intent.EXTRA_TITLE, defaultname);
            startActivityForResult(intent, intent_request_file_create);
        }
        else{
            String path = Environment.getExternalStorageDirectory() + "/" + backupfilename;
            // token_save shows its own toast and finishes the activity, so this branch adds
            // nothing after it.
            token_save(path);
        }
    }

    private void _backup_restore(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/zip");
            startActivityForResult(intent, intent_request_file_open);
        }
        else{
            String path = Environment.getExternalStorageDirectory() + "/" + backupfilename;
            // No picker is involved here, so the result toast, the callback and finishing all
            // happen in this branch.
            if( token_load(path) == true ){
                toast("Load success");
                load_success_callback();
            }
            else{
                toast("Load failed");
            }
            back();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        // A cancelled picker skips the inner block but still reaches back(), so the activity
        // closes either way.
        if (requestCode == intent_request_file_create || requestCode == intent_request_file_open){
            if (resultCode == Activity.RESULT_OK){
                if (requestCode == intent_request_file_create) {
                    Uri documentUri = resultData.getData();
                    token_save( documentUri.toString() );
                }
                else if(requestCode == intent_request_file_open) {
                    Uri documentUri = resultData.getData();
                    if( token_load( documentUri.toString() ) == true ){
                        toast("Load success");
                        load_success_callback();
                    }
                    else{
                        toast("Load failed");
                    }
                }
            }
            back();
        }
    }

    private void token_save(String token){
        OutputStream out = null;
        if (token.startsWith("content://")) {
            Uri uri = Uri.parse(token);
            try {
                DocumentFile doc = DocumentFile.fromSingleUri(this, uri);
                ContentResolver resolver = getContentResolver();
                out = resolver.openOutputStream(doc.getUri());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        else {
            try {
                File file = new File(token);
                out = new FileOutputStream(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (out != null) {
            // The archive always holds two entries with fixed names; token_load looks only for
            // course.xml.
            ZipOutputStream zos = new ZipOutputStream( out );
            FileInputStream fis = null;
            byte[] buff = new byte[4096];
            try {
                ZipEntry ze = new ZipEntry("course.xml");
                zos.putNextEntry(ze);
                fis = new FileInputStream(this.data_dir+this.data_name+".xml");
                int len;
                // read returns -1 at end of file, which ends the copy loop.
                while((len = fis.read(buff)) > 0){
                    zos.write(buff, 0, len);
                }
                fis.close();
                zos.closeEntry();

                ze = new ZipEntry("snapshot.jpg");
                zos.putNextEntry(ze);
                // If the .jpg file is missing, the exception comes after the course.xml entry was
                // written, so the export is reported as failed while the archive already holds the
                // course data.
                fis = new FileInputStream(this.data_dir+this.data_name+".jpg");
                while((len = fis.read(buff)) > 0){
                    zos.write(buff, 0, len);
                }
                fis.close();
                zos.closeEntry();

                zos.close();
                toast("Export Success");
            } catch (FileNotFoundException e) {
                Log.d("Unity","token_save:5:"+e);
                e.printStackTrace();
                toast("Export Failed");
            } catch (IOException e) {
                Log.d("Unity","token_save:6:"+e);
                e.printStackTrace();
                toast("Export Failed");
            } finally {
                // Runs on success and on failure; closing the ZipOutputStream also closes the
                // underlying file or content stream.
                try {
                    if (fis != null) fis.close();
                    zos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        else{
            toast("Export Failed");
        }
        // The export flow finishes the activity whether or not it succeeded.
        back();
    }

    /**
     * Returns true when the archive was read to the end without an IOException and its course.xml
     * entry was restored.
     */
    private boolean token_load(String token){
        InputStream in = null;
        // Opens the source by the same prefix rule as token_save; a failed open leaves in null and
        // the method returns false.
        if (token.startsWith("content://")) {
            Uri uri = Uri.parse(token);
            try {
                DocumentFile doc = DocumentFile.fromSingleUri(this, uri);
                ContentResolver resolver = getContentResolver();
                in = resolver.openInputStream(doc.getUri());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        else {
            try {
                File file = new File(token);
                in = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        if (in != null) {
            ZipInputStream zis = new ZipInputStream(in);
            boolean restored = false;
            try {
                byte[] buff = new byte[4096];
                ZipEntry ze;
                // Only the course data is restored; the snapshot entry is skipped
                while( (ze = zis.getNextEntry()) != null ){
                    // The matching entry is read whole before the slot's .xml file is opened for
                    // writing, so a read failure partway through leaves the existing save as it was.
                    if(ze.getName().equals("course.xml") == true){
                        ByteArrayOutputStream entry = new ByteArrayOutputStream();
                        int len;
                        // Within a ZipInputStream, -1 marks the end of the current entry, not of
                        // the whole archive.
                        while((len = zis.read(buff, 0, buff.length)) != -1){
                            entry.write(buff, 0, len);
                        }
                        FileOutputStream fos = new FileOutputStream(this.data_dir+this.data_name+".xml");
                        entry.writeTo(fos);
                        fos.flush();
                        fos.close();
                        restored = true;
                    }
                    // Moves past any unread data, so other entries such as snapshot.jpg are
                    // skipped without being read.
                    zis.closeEntry();
                }
                zis.close();
            } catch (IOException e) {
                e.printStackTrace();
                // The finally block still runs before this return, so the archive stream is
                // closed.
                return false;
            } finally {
                try {
                    zis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Stays false if the archive has no course.xml entry; if it has two, both are written
            // in turn and the last one remains.
            return restored;
        }
        else{
            return false;
        }
    }

    /**
     * Only finishes the activity; control goes back to whatever started it.
     */
    public void back(){
        finish();
    }

    private void load_success_callback(){
        // The object and method names come from the import extras, so this message reaches only
        // the receiver that started the import.
        UnityPlayer.UnitySendMessage(this.callback_objctname, this.callback_methodname, "success");
    }

    private void toast(String message){
        // Cancelling the earlier toast stops quick successive messages from queueing behind each
        // other.
        if (toastobj != null) toastobj.cancel();
        toastobj = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        toastobj.setGravity(Gravity.CENTER, 0, 0);
        toastobj.show();
    }

}
