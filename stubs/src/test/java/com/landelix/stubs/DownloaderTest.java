package com.landelix.stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.landelix.agent.LoadTestScriptDownloader;
import com.landelix.core.util.S3Utils;
import com.landelix.internal.api.TestScript;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DownloaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File root;

    private void put(String path, String content) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void scriptsAndFilesComeFromTheirKeysWithMetadataOverrides() throws Exception {
        root = folder.newFolder();
        put("tb/scripts/71/dl/script.txt", "browserMob.getCSV('users.csv');");
        put(".meta/tb/scripts/71/dl/script.txt", "x-amz-meta-max-bps=5000\nx-amz-meta-max-total-time=60000\n");
        put("sb/scripts/71/dl/files/users.csv", "name\nann\n");
        put("tb/scripts/71/dl2/script.txt", "browserMob.getFile('../escape.txt');");
        put("sb/scripts/71/dl2/escape.txt", "outside");
        StubS3 s3 = new StubS3(0, root);
        StubS3Settings.use(s3);
        try {
            TestScript script = new TestScript("dl", 71L, "dl.js");
            LoadTestScriptDownloader downloader = new LoadTestScriptDownloader(script, "tb", "sb", S3Utils.getS3Service());
            assertTrue(downloader.download());
            assertEquals(5000, script.getMaxBpsOverride());
            assertEquals(60000, script.getMaxTotalTimeOverride());
            assertEquals("browserMob.getCSV('users.csv');", downloader.getScriptContents(script));
            File users = new File(downloader.getFilePath(script, "users.csv"));
            assertEquals("name\nann\n", new String(Files.readAllBytes(users.toPath()), StandardCharsets.UTF_8));
            downloader.cleanup();
            assertFalse(users.exists());

            TestScript escaping = new TestScript("dl2", 71L, "dl2.js");
            assertFalse(new LoadTestScriptDownloader(escaping, "tb", "sb", S3Utils.getS3Service()).download());
            assertFalse(new File(new File(downloader.getFilePath(escaping, "x")).getParentFile().getParentFile(), "escape.txt").exists());
        } finally {
            s3.stop();
        }
    }
}
