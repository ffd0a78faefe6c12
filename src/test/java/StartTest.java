import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void startShowsTheGameAndLoads() throws Exception {
        Phone.start();
        assertEquals(Phone.screen, Phone.display().getCurrent().getClass());
        Phone.waitForState(2, 5);
    }
}
