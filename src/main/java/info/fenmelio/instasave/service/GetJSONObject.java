package info.fenmelio.instasave.service;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

/**
 * Fetches a URL of the photo service and parses its body as a JSONObject.
 */
public class GetJSONObject
{
    /**
     * Blocking GET, so callers run it off the UI thread. Returns null when the request fails, the
     * service answers with an error status, or the body is not a JSON object.
     */
    public JSONObject getJSONfromURL(String weburl)
    {
        try
        {
            InputStream input = new URL(weburl).openStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte data[] = new byte[4096];
            int count;
            while ((count = input.read(data)) != -1)
            {
                body.write(data, 0, count);
            }
            input.close();
            return new JSONObject(body.toString("UTF-8"));
        }
        catch (Exception e)
        {
            Log.e("GetJSONObject", "" + e);
            return null;
        }
    }
}
