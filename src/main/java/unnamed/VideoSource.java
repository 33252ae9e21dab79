/*
 * Holds a playback source: ordered named URLs, a title, request headers, a looping flag and the
 * index of the current entry. Entries are looked up by position by walking the keys in insertion
 * order.
 */
package unnamed;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class VideoSource
{
    public LinkedHashMap urls = new LinkedHashMap();
    public String title = "";
    public HashMap headers = new HashMap();
    public boolean looping = false;
    public int index;

    /**
     * Stores the single URL under the key URL_KEY_DEFAULT, at index 0.
     */
    public VideoSource(String url, String title)
    {
        urls.put("URL_KEY_DEFAULT", url);
        this.title = title;
        index = 0;
    }

    public VideoSource(LinkedHashMap map, String title)
    {
        urls.clear();
        urls.putAll(map);
        this.title = title;
        index = 0;
    }

    /**
     * index is not range-checked; when it is out of range, the current key and value are null.
     */
    public VideoSource(LinkedHashMap map, String title, int index)
    {
        urls.clear();
        urls.putAll(map);
        this.title = title;
        this.index = index;
    }

    public Object getCurrentValue()
    {
        return getValueAt(index);
    }

    public Object getCurrentKey()
    {
        return getKeyAt(index);
    }

    public String getKeyAt(int pos)
    {
        int index = 0;
        for (Object key : urls.keySet())
        {
            if (index == pos)
                return key.toString();
            index++;
        }
        return null;
    }

    /**
     * Takes time linear in pos. For example, with urls {hd: a, sd: b}, pos 1 returns b, and a
     * negative or too-large pos returns null.
     */
    public Object getValueAt(int pos)
    {
        int index = 0;
        for (Object key : urls.keySet())
        {
            if (index == pos)
                return urls.get(key);
            index++;
        }
        return null;
    }

    public boolean containsValue(Object value)
    {
        if (value != null)
            return urls.containsValue(value);
        else
            return false;
    }
}
