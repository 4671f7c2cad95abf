package cn.evranex.apptrack;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;

public class NotifyUtil {

    Context context;
    AssetManager assets;
    
    public NotifyUtil(Context context) {
        this.context = context;
        assets = context.getAssets();
    }
    
    private File getCacheFile(String name) {
        File dir = context.getDir("casee", Context.MODE_PRIVATE);
        return new File(dir, name);
    }
    
    public synchronized Properties loadProperties(String name) throws IOException {
        Properties props = new Properties();
        File file = getCacheFile(name);
        if (!file.exists()) {
            return props;
        }
        
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            props.load(in);
        } finally {
            if (in != null) {
                in.close();
            }
        }
        
        return props;
    }
    
    public synchronized void saveProperties(String name, Properties props) throws IOException {
        File file = getCacheFile(name);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            props.save(out, null);
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }
    
    public Properties loadAssetProperties(String filename) throws IOException {
        InputStream in = context.getAssets().open(filename);
        Properties props = new Properties();
        try {
            props.load(in);
        } finally {
            in.close();
        }
        return props;
    }
    
    public boolean postTrackData(String url, Map map) {
        boolean result = true;
        String params = buildQueryString(map);
        long checkSum = adler32Checksum(params);
        String fullUrl = new StringBuilder(url).append("?cs=").append(checkSum).toString();
        HttpURLConnection urlConn = null;
        try {
            urlConn = openPostConnection(fullUrl, params);
            urlConn.getResponseCode();
        } catch (Throwable e) {
            Log.e("ADSDK-TA", e.getMessage(), e);
            result = false;
        } finally {
            if (urlConn != null) {
                try {
                    urlConn.disconnect();
                } catch (Throwable e) {
                }
            }
        }
        return result;
    }

    private HttpURLConnection openPostConnection(String url, String params) throws IOException {
        HttpURLConnection urlConn = null;
        URL t = new URL(url);
        urlConn = (HttpURLConnection) t.openConnection();
        urlConn.setRequestProperty("User-Agent", "Android-ADSDK-PTSDK");
        urlConn.setConnectTimeout(5000);
        urlConn.setReadTimeout(5000);
        urlConn.setRequestMethod("POST");
        urlConn.setDoOutput(true);

        OutputStream out = urlConn.getOutputStream();
        Writer writer = new BufferedWriter(new OutputStreamWriter(out));
        try {
            writer.write(params);
        } finally {
            writer.close();
        }
        
        return urlConn;
    }
    
    private String buildQueryString(Map params) {
        Iterator it = params.keySet().iterator();
        boolean first = true;
        StringBuffer queryString = new StringBuffer();
        while (it.hasNext()) {
            String key = (String) it.next();
            String value = (String) params.get(key);
            if (value != null) {
                value = URLEncoder.encode(value);
                if (first) {
                    first = false;
                } else {
                    queryString.append("&");
                }
                queryString.append(key).append("=").append(value);
            }
        }
        return queryString.toString();
    }
    
    private long adler32Checksum(String s) {
        long cs = 0;
        try {
            byte[] bytes = s.getBytes("utf-8");
            InputStream in = new ByteArrayInputStream(bytes);
            CheckedInputStream cin = new CheckedInputStream(in, new Adler32());
            byte[] tmpBuf = new byte[128];
            while(cin.read(tmpBuf) >= 0) {
                cs = cin.getChecksum().getValue();
            }
        } catch (Exception e) {
            cs = 0;
            Log.e("ADSDK-TA", e.getMessage());
        }
        return cs;
    }

}
