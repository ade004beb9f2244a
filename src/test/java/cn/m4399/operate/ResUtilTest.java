package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResUtilTest {

    @Test
    public void looksUpResourcesByName() {
        Context app = RuntimeEnvironment.getApplication();
        int id = ResUtil.stringId("m4399_pay_inquiry_tips_fmt");
        assertEquals(R.string.m4399_pay_inquiry_tips_fmt, id);
        assertEquals(app.getString(id, 3), ResUtil.format(id, 3));
        assertTrue(ResUtil.format(id, 3).contains("3"));
        assertEquals(R.dimen.m4399_dialog_width_normal, ResUtil.dimen("m4399_dialog_width_normal"));
        assertEquals(0, ResUtil.stringId("m4399_no_such_string"));
        int bad = R.string.m4399_network_error_bad_response;
        assertEquals(app.getString(bad), new Result<Void>(185, false, bad).message());
    }
}
