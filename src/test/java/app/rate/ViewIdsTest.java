package app.rate;

import static org.junit.Assert.assertEquals;

import com.ralroza.recorder.R;

import org.junit.Test;

public class ViewIdsTest {

    /** The literal ids that RateDialog and the feedback screen use are the ones aapt assigns. */
    @Test
    public void pinnedIdsMatchR() throws Exception {
        String[] names = {"rate_icon", "rd_btn_good", "rd_btn_not_good", "rd_btn_remind_later",
                "action_send_feedback", "app_bar", "et_email", "et_feedback", "et_name", "fab",
                "til_email", "til_feedback", "til_name", "toolbar"};
        for (String name : names) {
            assertEquals(name, ViewIds.class.getField(name).getInt(null),
                    R.id.class.getField(name).getInt(null));
        }
    }
}
