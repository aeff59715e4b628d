/*
 * Lombok data holder for one item's appearance. The generated constructor takes its arguments in
 * field order, which Rewards relies on positionally.
 */
package selvarel.us.therewards.manager.rewards;

import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class AvailableData {

    private String material;
    private int amount;
    private int modelData;
    private String displayName;
    private List<String> lore;
    private Set<String> itemFlags;
    private boolean glowing;
    private boolean hideTooltip;

}
