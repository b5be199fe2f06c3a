package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends GameTestBase {
    @Test
    public void start() {
        System.out.println("screen " + screen());
    }
}
