/*
 * Reads and writes one small text file under the app's data directory, with the file picked by the
 * constructor path. Each typed reader and writer shares the same file, so a separate instance is
 * needed for each kind of value. Reads return trimmed text, or null when the file is missing or
 * unreadable. I/O errors are logged under "PNS_SDK" and not rethrown, so callers only see a null
 * read or an unchanged file.
 */
package cn.evledex.pns.sdk.data;

import android.content.Context;

import cn.evledex.pns.sdk.util.PNSLoger;
import cn.evledex.pns.sdk.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用数据目录下的小文本文件，如 "/files/deviceid.lock"。没有文件时读取返回null。
 */
public class DDS {
    private File file;

    public DDS(Context context, String path) {
        // The path is appended to the parent of getFilesDir(), so "/files/puid.lock" resolves to
        // the same file as new File(getFilesDir(), "puid.lock").
        file = new File(context.getFilesDir().getParent() + path);
    }

    public String readDns() {
        return read();
    }

    public String readDeviceId() {
        return read();
    }

    public void saveDeviceId(String deviceId) {
        save(deviceId);
    }

    public String readUid() {
        return read();
    }

    public void saveUid(String uid) {
        save(uid);
    }

    public String readSlientTime() {
        return read();
    }

    /**
     * The window is stored as JSON, for example beginHour 22 and duration 8 give
     * {"beginHour":22,"duration":8}; readSlientTime returns that raw text for the caller to parse.
     */
    public void saveSlientTime(int beginHour, int duration) {
        try {
            JSONObject slientobj = new JSONObject();
            slientobj.put("beginHour", beginHour);
            slientobj.put("duration", duration);
            save(slientobj.toString());
        } catch (JSONException e) {
            PNSLoger.e("PNS_SDK", "save slient time failed", e);
        }
    }

    public void deleteFile() {
        file.delete();
    }

    private String read() {
        // A missing file reads as null, but an existing empty file reads as "" after trim, so null
        // also means no file.
        if (!file.exists()) {
            return null;
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // The whole file is buffered before decoding, and trim drops surrounding whitespace
            // and newlines.
            return Utils.bytesToString(out.toByteArray()).trim();
        } catch (IOException e) {
            PNSLoger.e("PNS_SDK", "read " + file + " failed", e);
            return null;
        } finally {
            close(in);
        }
    }

    private void save(String text) {
        // Creates the parent directory on first save; the FileOutputStream then replaces any
        // previous content.
        file.getParentFile().mkdirs();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(Utils.string2Bytes(text));
        } catch (IOException e) {
            PNSLoger.e("PNS_SDK", "save " + file + " failed", e);
        } finally {
            close(out);
        }
    }

    /**
     * Close failures are ignored so that they cannot hide the result or the logged error of the
     * read or write.
     */
    private static void close(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
    }
}
