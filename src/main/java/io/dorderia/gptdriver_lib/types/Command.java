package io.dorderia.gptdriver_lib.types;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One command returned by the service. Gson fills data from the JSON object, for example a W3C
 * actions payload or a pause.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Command {
    private Map<String, Object> data;
}
