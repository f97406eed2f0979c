/*
 * Periodic flush of the report file shared through ReportManager. When the file is not empty, each
 * line is split out on CRLF, the lines that parse as JSON objects are wrapped into one {"items":
 * [...]} document, and that document is posted with postData. The file is then rebuilt. Lines are
 * kept only if the post failed, and bytes appended during the run are carried over through
 * lastData. The task works directly on ReportManager's writer, buffer and length fields and ends
 * by posting MSG_RESCHEDULE_FLUSH to its handler.
 */
package com.hpplay.lelink;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CacheFlushTask extends TimerTask
{
    /**
     * Owner of the file, the writer handle and the buffers that the run reads and rewrites in
     * place.
     */
    private ReportManager cache;

    CacheFlushTask(ReportManager c)
    {
        cache = c;
    }

    @Override
    public final void run()
    {
        // Any writer still open is closed and dropped first, so the run reads through its own
        // fresh handle positioned at byte 0.
        if (cache.reportWriter != null)
        {
            try
            {
                cache.reportWriter.close();
            }
            catch (IOException e1)
            {
                e1.printStackTrace();
            }
            cache.reportWriter = null;
        }
        try
        {
            cache.reportWriter = new RandomAccessFile(cache.reportFile, "rw");
        }
        catch (FileNotFoundException e2)
        {
            e2.printStackTrace();
            // Without a handle nothing can be read or rewritten, so the run ends here and posts no
            // reschedule message.
            return;
        }
        try
        {
            // readLength keeps the file length at this read; bytes found past this length later in
            // the run are carried over as new data.
            cache.readLength = (int)cache.reportWriter.length();
            if (cache.readLength == 0)
            {
                return;
            }
            // The whole file is read at once and split on CRLF, so each array entry holds one
            // record line.
            byte[] tmpbuf = new byte[(int)cache.reportWriter.length()];
            cache.reportWriter.readFully(tmpbuf);
            cache.reportWriter.close();
            cache.reportWriter = null;
            cache.lastReport = null;
            cache.buffer = new String(tmpbuf).split("\r\n");
            JSONArray itemsJson = new JSONArray();
            // itemLen counts only accepted lines, so array indices stay contiguous when blank or
            // malformed lines are skipped: lines A, blank, B put items at 0 and 1.
            int itemLen = 0;
            for (int i = 0; i < cache.buffer.length; i++)
            {
                try
                {
                    if (!cache.buffer[i].trim().equals(""))
                    {
                        itemsJson.put(itemLen, new JSONObject(cache.buffer[i].trim()));
                        itemLen++;
                    }
                }
                catch (JSONException e)
                {
                    // A malformed line is left out of the post but stays in buffer, so it is
                    // written back only if the post fails.
                    e.printStackTrace();
                }
            }
            JSONObject json = new JSONObject();
            try
            {
                json.put("items", itemsJson);
            }
            catch (JSONException e2)
            {
                e2.printStackTrace();
            }
            cache.lastReport = json.toString();
            if (cache.postData("http://data.example:8848", cache.lastReport))
            {
                cache.posted = true;
            }
            else
            {
                cache.posted = false;
            }
            // On success every buffered line is blanked, which keeps the rewrite below from
            // putting posted records back into the file.
            if (cache.posted)
            {
                for (int i = 0; i < cache.buffer.length; i++)
                {
                    cache.buffer[i] = "";
                }
                cache.posted = false;
            }
        }
        catch (IOException e3)
        {
            e3.printStackTrace();
        }
        // The file is deleted and recreated empty. Only the part that grew beyond readLength bytes
        // survives, through lastData.
        if (cache.reportFile.exists())
        {
            cache.lastData = "";
            try
            {
                cache.reportWriter = new RandomAccessFile(cache.reportFile, "rw");
                // currentLength includes anything appended since readLength was taken. With
                // readLength 200 and currentLength 240 there are 40 new bytes.
                cache.currentLength = (int)cache.reportWriter.length();
            }
            catch (FileNotFoundException e1)
            {
                e1.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            if (cache.currentLength > cache.readLength)
            {
                try
                {
                    byte[] tmpbuf = new byte[cache.currentLength - cache.readLength];
                    // A fresh handle starts at byte 0, so skipping readLength bytes lands on the
                    // first byte added after the first read.
                    cache.reportWriter.skipBytes(cache.readLength);
                    cache.reportWriter.readFully(tmpbuf);
                    cache.reportWriter.close();
                    cache.reportWriter = null;
                    cache.lastData = new String(tmpbuf);
                    Log.e("MyDataReported", "tmpbuf=" + cache.lastData.trim());
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            if (cache.reportWriter != null)
            {
                try
                {
                    cache.reportWriter.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                cache.reportWriter = null;
            }
            // After the delete and recreate the file is normally empty, so the first kept line
            // below goes in without a leading CRLF.
            cache.reportFile.delete();
            try
            {
                cache.reportFile.createNewFile();
            }
            catch (IOException e1)
            {
                e1.printStackTrace();
            }
        }
        try
        {
            cache.reportWriter = new RandomAccessFile(cache.reportFile, "rw");
            // Only non-blank entries are written, and after a successful post there are none. Each
            // line after the first gets a CRLF prefix to restore the separator that split removed.
            for (int i = 0; i < cache.buffer.length; i++)
            {
                if (!cache.buffer[i].equals("") && cache.buffer[i] != null)
                {
                    if (i == 0)
                    {
                        if (cache.reportWriter.length() == 0)
                        {
                            cache.reportWriter.write(cache.buffer[i].trim().getBytes());
                        }
                        else
                        {
                            cache.reportWriter.write(("\r\n" + cache.buffer[i].trim()).getBytes());
                        }
                    }
                    else
                    {
                        cache.reportWriter.write(("\r\n" + cache.buffer[i].trim()).getBytes());
                    }
                }
            }
            if (!cache.lastData.equals("") && cache.lastData != null)
            {
                // The carried-over tail always gets a leading CRLF, even in an empty file. The
                // next run's split turns that into a blank first entry, which the blank check
                // skips.
                cache.reportWriter.write(("\r\n" + cache.lastData.trim()).getBytes());
            }
            cache.reportWriter.close();
            cache.reportWriter = null;
        }
        catch (FileNotFoundException e1)
        {
            e1.printStackTrace();
        }
        catch (IOException e1)
        {
            e1.printStackTrace();
        }
        // MSG_RESCHEDULE_FLUSH reaches the handler 2000 ms later. A run that found an empty file does not
        // post it.
        cache.handler.sendEmptyMessageDelayed(ReportHandler.MSG_RESCHEDULE_FLUSH, 2000L);
    }
}
