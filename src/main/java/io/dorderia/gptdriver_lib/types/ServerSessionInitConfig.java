/*
 * Describes the device for session creation; the driver sends deviceName and platformVersion,
 * while the platform it sends is always Android.
 */
package io.dorderia.gptdriver_lib.types;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ServerSessionInitConfig {
    private Platform platform;
    private String deviceName;
    private String platformVersion;
}
