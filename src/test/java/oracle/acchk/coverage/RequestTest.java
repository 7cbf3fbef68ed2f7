/*
 * Checks Request's coverage percentage and label directly, by setting the call counts and calling
 * setCoverage before reading either getter.
 */
package oracle.acchk.coverage;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RequestTest {

    /**
     * Both counts are set first because setCoverage derives the percentage and label from them.
     */
    private static Request covered(Request request, int protectedCalls, int unprotectedCalls) {
        request.setProtectedCalls(protectedCalls);
        request.setUnprotectedCalls(unprotectedCalls);
        request.setCoverage();
        return request;
    }

    @Test
    public void labelsFollowTheThresholdsWithIntegerDivision() {
        assertEquals("[PASS]", covered(new Request(), 3, 1).getLabel());
        // 74.75% and 24.87% truncate to 74 and 24, so neither reaches the next label.
        Request below75 = covered(new Request(), 299, 101);
        assertEquals(74, below75.getCoverage());
        assertEquals("[WARNING]", below75.getLabel());
        assertEquals("[WARNING]", covered(new Request(), 1, 3).getLabel());
        assertEquals("[FAIL]", covered(new Request(), 49, 148).getLabel());
    }

    @Test
    public void noCountedCallsGiveNoCallsAndKeepTheEarlierCoverage() {
        Request request = covered(new Request(), 3, 1);
        // With zero counts the percentage is not recomputed, so the 75 from 3 of 4 calls remains.
        covered(request, 0, 0);
        assertEquals("[NOCALLS]", request.getLabel());
        assertEquals(75, request.getCoverage());
    }
}
