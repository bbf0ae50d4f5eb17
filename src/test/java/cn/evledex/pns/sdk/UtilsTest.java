/*
 * Checks the Utils helpers for a uid list built by concatUid, then saves and clears that list
 * through a DDS file under the Robolectric application.
 */
package cn.evledex.pns.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.evledex.pns.sdk.data.DDS;
import cn.evledex.pns.sdk.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's uid list in files/puid.lock: uids joined by spaces, a space inside one escaped. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void uidListKeepsWholeUids() {
        // "li lei" becomes li&nbsp;lei, so the plain spaces left in the string mark only the
        // boundaries between uids.
        String uids = Utils.concatUid("bob", "bobby", "li lei", "ann");
        assertEquals("bob bobby li&nbsp;lei ann", uids);

        // Only whole uids go, the others stay as they were
        assertEquals("bobby li&nbsp;lei ann", Utils.clearAvailUid(uids, "bob"));
        assertEquals("bob bobby", Utils.clearAvailUid(uids, "li lei", "ann"));
        // Parts of a uid, such as "bo" from bob or "lei" from li lei, match nothing, so the list
        // is returned unchanged.
        assertEquals(uids, Utils.clearAvailUid(uids, "bo", "lei"));
        assertEquals("", Utils.clearAvailUid("bob", "bob"));
        assertNull(Utils.clearAvailUid(null, "bob"));
    }

    @Test
    public void uidListIsSavedOrDeleted() {
        DDS dds = new DDS(RuntimeEnvironment.getApplication(), "/files/puid.lock");
        // Spaces around the list are trimmed before saving. An empty list, as after clearing both
        // uids, removes the saved list, so readUid gives null.
        Utils.saveOrDelUid(dds, " bob ann ");
        assertEquals("bob ann", dds.readUid());
        Utils.saveOrDelUid(dds, Utils.clearAvailUid(dds.readUid(), "bob", "ann"));
        assertNull(dds.readUid());
    }
}
