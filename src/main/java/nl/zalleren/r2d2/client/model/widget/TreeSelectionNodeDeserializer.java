/*
 * Reads a node object into a plain map, reads its "type" property and converts that map into the
 * matching concrete node class with a fresh ObjectMapper. The category, fixed and free-text
 * classes declare JsonDeserializer.None, so converting to them does not loop back into this
 * deserializer.
 */
package nl.zalleren.r2d2.client.model.widget;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

/**
 * Deserializer for tree selection nodes that knows to which concrete
 * implementation to map the JSON data.
 */
public class TreeSelectionNodeDeserializer
		extends JsonDeserializer<TreeSelectionNode> {
	@Override
	public TreeSelectionNode deserialize(JsonParser p,
			DeserializationContext ctxt)
			throws JsonProcessingException, IOException {
		// The whole object is buffered as a map so its type can be inspected before choosing a
		// target class.
		Map<String,Object> properties = p.readValueAs(Map.class);
		Object typeObj = properties.get("type");
		if (typeObj == null) {
			throw new JsonParseException(p, "Property \"type\" not defined");
		}
		ObjectMapper mapper = new ObjectMapper();
		// A type string that names no Type constant makes Jackson throw here, before the switch.
		TreeSelectionNode.Type type = mapper.convertValue(typeObj,
				TreeSelectionNode.Type.class);
		switch (type) {
			case CATEGORY:
				return mapper.convertValue(properties,
						TreeSelectionCategory.class);
			case FIXED_ITEM:
				return mapper.convertValue(properties,
						TreeSelectionFixedItem.class);
			case FREE_TEXT_ITEM:
				return mapper.convertValue(properties,
						TreeSelectionFreeTextItem.class);
			case CUSTOM_ITEM:
				return mapper.convertValue(properties,
						TreeSelectionCustomItem.class);
			// Reached for any Type constant not listed above.
			default:
				throw new JsonParseException(p, "Tree selection node type \"" +
						type + "\" not supported");
		}
	}
}
