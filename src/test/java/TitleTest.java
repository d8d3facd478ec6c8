import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class TitleTest extends GameTestCase
{
    @Test
    public void startShowsTheTitleWithEnterAndExit() throws Exception
    {
        assertArrayEquals(new String[] {"进入", "退出"}, labels(shown(EndCanvas.class)));
    }
}
