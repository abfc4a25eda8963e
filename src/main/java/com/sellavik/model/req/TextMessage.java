/*
 * Text message adding Content to BaseMessage; equals and hashCode include the inherited fields.
 */
package com.sellavik.model.req;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class TextMessage extends BaseMessage {
    private String Content;
}
