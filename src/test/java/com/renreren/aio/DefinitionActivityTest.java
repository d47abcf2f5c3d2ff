/*
 * Pages through the definition screen with its arrow buttons and checks the position label after
 * each step, then taps the about button and checks that it starts AboutActivity.
 */
package com.renreren.aio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DefinitionActivityTest extends AppTest {

    @Test
    public void pagesAndOpensAbout() {
        DefinitionActivity definition = Robolectric.setupActivity(DefinitionActivity.class);
        // The label shows the current page over the total and starts at 1; two right taps and then
        // one left tap end on page 2.
        assertEquals("1/37", text(definition, R.id.tv_position));
        definition.findViewById(R.id.ib_right).performClick();
        definition.findViewById(R.id.ib_right).performClick();
        assertEquals("3/37", text(definition, R.id.tv_position));
        definition.findViewById(R.id.ib_left).performClick();
        assertEquals("2/37", text(definition, R.id.tv_position));

        definition.findViewById(R.id.bt_about).performClick();
        assertEquals(AboutActivity.class.getName(),
                shadowOf(definition).getNextStartedActivity().getComponent().getClassName());
    }
}
