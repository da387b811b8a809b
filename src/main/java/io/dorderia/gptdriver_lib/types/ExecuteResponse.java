/*
 * Holds a parsed execute reply: descriptions in gptCommands line up by index with commands, plus
 * the status.
 */
package io.dorderia.gptdriver_lib.types;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ExecuteResponse {
    private List<String> gptCommands;
    private List<Command> commands;
    private String status;
}
