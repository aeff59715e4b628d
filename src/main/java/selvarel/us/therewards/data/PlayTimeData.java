/*
 * Holds the set of integers recorded as claimed for play-time rewards, plus a timestamp taken when
 * the object is created.
 */
package selvarel.us.therewards.data;

import lombok.AllArgsConstructor;
import lombok.Data;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

@Data
@AllArgsConstructor
public class PlayTimeData {
    private Set<Integer> claimed;
    /**
     * Final and initialized here, so the generated constructor leaves it out, no setter exists,
     * and it keeps its creation time.
     */
    private final String claimTime = getCurrentFormattedTime();

    private String getCurrentFormattedTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
