/*
 * Checks two request helpers: building a query URL from a map with encoded values, and comparing a
 * file's MD5 against an expected hex string regardless of case.
 */
package com.obvitix.updater.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obvitix.updater.utils.LewaMD5Utils;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void queryValuesAreEncodedAndAnEmptyMapLeavesTheUrl() {
        // LinkedHashMap keeps insertion order, and the expected URL depends on that order.
        Map<String, String> paras = new LinkedHashMap<String, String>();
        paras.put("phone_model", "HUAWEI C8813&JB");
        paras.put("imei", null);
        // Values are form-encoded: the space becomes + and & becomes %26, so the value cannot
        // split into a second parameter. A null value leaves nothing after "imei=".
        assertEquals("http://h/check?phone_model=HUAWEI+C8813%26JB&imei=",
                HttpUtils.getUrlWithValueEncodeParas("http://h/check", paras));
        // With no entries, no "?" is appended and the base URL comes back unchanged.
        assertEquals("http://h/check", HttpUtils.getUrlWithValueEncodeParas("http://h/check",
                new LinkedHashMap<String, String>()));
    }

    @Test
    public void md5MatchIgnoresCaseAndFailsForAnotherFile() throws Exception {
        File file = tmp.newFile("u.zip");
        Files.write(file.toPath(), "package".getBytes("UTF-8"));
        String md5 = LewaMD5Utils.getHash(file, "MD5");
        // 32 hex characters are the 16 bytes of an MD5 digest.
        assertEquals(32, md5.length());
        assertTrue(LewaMD5Utils.matchMD5(file, md5.toUpperCase()));
        // A hash of different content gives false, and so does a file that does not exist, rather
        // than throwing.
        assertFalse(LewaMD5Utils.matchMD5(file, LewaMD5Utils.getMd5Hash("other")));
        assertFalse(LewaMD5Utils.matchMD5(new File(tmp.getRoot(), "missing.zip"), md5));
    }
}
