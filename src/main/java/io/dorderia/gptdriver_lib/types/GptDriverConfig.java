/*
 * Bundles the API key with server settings; the driver reads the device name, platform version and
 * url from severConfig, so severConfig and its device must be set.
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
public class GptDriverConfig {
    private String apiKey;
    private ServerConfig severConfig;

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ServerConfig {
        private ServerSessionInitConfig device;
        private String url;
    }
}
