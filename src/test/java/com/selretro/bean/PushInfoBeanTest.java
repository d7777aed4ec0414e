/*
 * Checks that PushInfoBean.parseJson keeps only those entries of the "resp" array that have both a
 * desc and a target object, and reads the target's package into the item bean.
 */
package com.selretro.bean;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushInfoBeanTest {

    /** An entry without its target or its desc is left out; the others are kept. */
    @Test
    public void incompleteEntriesAreLeftOut() {
        // A complete target object, reused by the two entries that carry one.
        String target = "{\"_id\":\"itm003\",\"ename\":\"Neon Tide\",\"imgid\":\"i\",\"package\":\"com.example.lwp.neontide\","
                + "\"preview\":\"p\",\"desc\":\"d\"}";
        // qa01 has no target, qa02 has no desc, and qa03 has both, so only qa03 may remain.
        List<PushInfoBean> beans = PushInfoBean.parseJson("{\"resp\":[{\"_id\":\"qa01\",\"desc\":\"no target\"},"
                + "{\"_id\":\"qa02\",\"target\":" + target + "},{\"_id\":\"qa03\",\"desc\":\"d\",\"target\":" + target + "}]}");
        assertEquals(1, beans.size());
        assertEquals("qa03", beans.get(0).getId());
        // The target's "package" field becomes the item bean's pkgName.
        assertEquals("com.example.lwp.neontide", beans.get(0).getItemBean().getPkgName());
    }
}
