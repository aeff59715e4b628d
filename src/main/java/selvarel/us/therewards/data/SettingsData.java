/*
 * Two per-player toggles: automatic claiming and notification on join.
 */
package selvarel.us.therewards.data;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class SettingsData {
    private boolean autoClaim;
    private boolean joinNotification;
}
