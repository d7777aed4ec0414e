/*
 * Checks that PushBean.parseItem, given a push object that lacks one of the keys it requires,
 * gives back a bean whose id, image, type and item are all null rather than partly filled.
 */
package com.ixdetro.push.model.bean;

import static org.junit.Assert.*;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushBeanTest {
    private static final String NO_DESC = "{\"_id\":\"qa02\",\"img\":\"i\",\"type\":\"icon\",\"target\":{\"_id\":\"itm003\","
            + "\"ename\":\"Neon Tide\",\"imgid\":\"i\",\"package\":\"com.example.lwp.neontide\",\"preview\":\"p\",\"desc\":\"d\"}";

    /** A push missing a required key ("desc", read last) leaves every field null. */
    @Test
    public void missingKeyLeavesNoHalfFilledBean() throws Exception {
        // The appended brace closes the outer object, and the only "desc" key in the text sits
        // inside target.
        PushBean bean = PushBean.parseItem(new JSONObject(NO_DESC + "}"));
        assertNull(bean.getId());
        assertNull(bean.getImg());
        assertNull(bean.getType());
        assertNull(bean.getItemBean());
    }
}
