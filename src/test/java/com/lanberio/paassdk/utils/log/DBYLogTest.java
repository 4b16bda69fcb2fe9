/*
 * Checks that DBYLog.init on a log directory uploads a log file from an earlier day and removes
 * it, while a new line goes to today's file. The upload is caught by swapping the OkhttpUtils
 * singleton's private mClient for a client whose interceptor records the first form value and
 * answers 200 without any network. The real client is put back in finally.
 */
package com.lanberio.paassdk.utils.log;

import com.lanberio.paassdk.utils.FileUtil;
import com.lanberio.paassdk.utils.OkhttpUtils;
import com.lanberio.testing.Reset;
import com.lanberio.testing.Wait;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DBYLogTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() throws Exception {
        Reset.all();
    }

    @Test
    public void uploadsOlderFilesAndWritesTheDaysFile() throws Exception {
        final File dir = folder.newFolder("logs");
        // A file named for a past day, with known content to look for in the upload.
        final File old = new File(dir, "2000-01-01.log");
        FileWriter writer = new FileWriter(old);
        writer.write("older-line");
        writer.close();

        // Catch the upload instead of sending it anywhere.
        final List<String> sent = new CopyOnWriteArrayList<>();
        Field client = OkhttpUtils.class.getDeclaredField("mClient");
        client.setAccessible(true);
        Object real = client.get(OkhttpUtils.getInstance());
        client.set(OkhttpUtils.getInstance(), new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // The cast assumes the upload body is a FormBody; value(0) is its first field.
                sent.add(((FormBody) chain.request().body()).value(0));
                return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200)
                        .message("OK").body(ResponseBody.create(null, "")).build();
            }
        }).build());
        try {
            DBYLog.init(dir.getAbsolutePath());
            DBYLog.i("tag", "hello");
            // Today's name uses yyyy-MM-dd in the default time zone, matching the file the logger
            // is expected to write.
            final File today = new File(dir, new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log");
            Wait.until("upload and today's log", 5000, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // All three must hold together: something was sent, the old file is gone, and
                    // today's file has the line in I/tag: message form.
                    return !sent.isEmpty() && !old.exists() && FileUtil.readFile(today).contains("I/tag: hello");
                }
            });
        } finally {
            client.set(OkhttpUtils.getInstance(), real);
        }
        // Only one upload, carrying the old file's text.
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).contains("older-line"));
    }
}
