/*
 * Builds NotifyMessage objects from intents carrying type, app id, sequence and id extras, and
 * checks the NotifyCode index each one yields. It also checks that every enum index is unique and
 * maps back to its own constant through valueOf.
 */
package com.talvavo.apps.io.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.talvavo.apps.sync.NotifyCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class NotifyMessageTest {

    @Test
    public void pushTypesMapToDistinctCodesAndUnknownIsInvalid() {
        assertEquals(NotifyCode.INVALID.index, push("SOMETHING_NEW", "1", "2").notifyCode);
        // An index with no matching code gives INVALID instead of throwing.
        assertEquals(NotifyCode.INVALID, NotifyCode.valueOf(999));
        assertEquals(NotifyCode.UPDATE_NEWS.index, push("NEWS", "1", "2").notifyCode);
        // A NEWS push with an empty id is invalid, while a lowercase about push with an empty id
        // still maps to UPDATE_ABOUT.
        assertEquals(NotifyCode.INVALID.index, push("NEWS", "1", "").notifyCode);
        assertEquals(NotifyCode.UPDATE_ABOUT.index, push("about", "1", "").notifyCode);
        HashSet<Integer> seen = new HashSet<Integer>();
        for (NotifyCode code : NotifyCode.values()) {
            assertTrue(seen.add(code.index));
            assertEquals(code, NotifyCode.valueOf(code.index));
        }
    }

    private static NotifyMessage push(String type, String sequence, String id) {
        Intent intent = new Intent();
        intent.putExtra("type", type);
        intent.putExtra("app_id", "a1");
        intent.putExtra("sequence", sequence);
        intent.putExtra("id", id);
        return new NotifyMessage(intent);
    }
}
