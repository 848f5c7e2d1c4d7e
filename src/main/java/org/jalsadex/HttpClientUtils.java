package org.jalsadex;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads a file with the JDK's URLConnection.
 */
public class HttpClientUtils {

    /** File name of the last download: the Content-Disposition filename, else the URL path's last segment. */
    public static String lastDownloadedName;

    /**
     * Returns null for an HTTP answer other than 200.
     */
    public static InputStream getFileFromUrl(String url) throws IOException {
        URL u = new URL(url);
        URLConnection con = u.openConnection();
        if (con instanceof HttpURLConnection && ((HttpURLConnection) con).getResponseCode() != HttpURLConnection.HTTP_OK)
            return null;
        String nombre = null;
        String disposition = con.getHeaderField("Content-Disposition");
        int pos = (disposition == null) ? -1 : disposition.indexOf("filename=");
        if (pos != -1)
            nombre = disposition.substring(pos + "filename=".length()).split(";")[0].trim().replace("\"", "");
        else
            nombre = u.getPath().substring(u.getPath().lastIndexOf('/') + 1);
        lastDownloadedName = nombre;
        return con.getInputStream();
    }
}
