/*
 * Holds a food database as three maps keyed by code (products, measures and product groups) and
 * moves it to and from three JSON files. Both read methods fill the maps in a fixed order:
 * measures, then product groups, then products. That order matters because each product row refers
 * to a group and to measures by code, and parseProduct looks those codes up in the maps already
 * filled. Each reader walks a token stream item by item, turns each positional array into an
 * object and uses parseAfterListItem between items. write produces the same positional layout, one
 * item per line, using Jackson for each item.
 */
package nl.zalleren.r2d2.client.model.fooddiary;

import com.fasterxml.jackson.databind.ObjectMapper;

import eu.woolplatform.utils.beans.PropertyWriter;
import eu.woolplatform.utils.io.ResourceLocator;
import eu.woolplatform.utils.json.JsonAtomicToken;
import eu.woolplatform.utils.json.JsonObjectStreamReader;
import eu.woolplatform.utils.json.JsonParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A collection of food products ({@link FoodProduct}), measures ({@link
 * FoodMeasure}) and product groups ({@link FoodProductGroup}).
 * <p>
 * To read or write an entire food database, call {@link #read(File)}, {@link
 * #read(ResourceLocator)} or {@link #write(File)}.
 */
public class FoodDatabase {
	/**
	 * File names shared by the readers and the writers, so both sides always use the same three
	 * files in one directory.
	 */
	private static final String MEASURES_FILE = "fooddb_measures.json";
	private static final String PRODUCTS_FILE = "fooddb_products.json";
	private static final String PRODUCT_GROUPS_FILE = "fooddb_product_groups.json";
	
	private String id;
	private int version;
	/**
	 * Keyed by each item's own code. LinkedHashMap keeps insertion order, so write emits items in
	 * the order they were read or added. A second item with an existing code replaces the first
	 * but keeps the original position.
	 */
	private Map<Integer,FoodProduct> products = new LinkedHashMap<>();
	private Map<Integer,FoodMeasure> measures = new LinkedHashMap<>();
	private Map<Integer,FoodProductGroup> productGroups =
			new LinkedHashMap<>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	/**
	 * Returns the live map, not a copy, so callers can change the database through it.
	 */
	public Map<Integer,FoodProduct> getProducts() {
		return products;
	}
	
	public void setProducts(Map<Integer,FoodProduct> products) {
		this.products = products;
	}
	
	/**
	 * Stored under product.getCode(); an existing product with the same code is replaced.
	 */
	public void addProduct(FoodProduct product) {
		products.put(product.getCode(), product);
	}
	
	/**
	 * Returns null when no product has this code.
	 */
	public FoodProduct getProduct(int code) {
		return products.get(code);
	}
	
	public Map<Integer,FoodMeasure> getMeasures() {
		return measures;
	}
	
	public void setMeasures(Map<Integer,FoodMeasure> measures) {
		this.measures = measures;
	}
	
	public void addMeasure(FoodMeasure measure) {
		measures.put(measure.getCode(), measure);
	}
	
	public FoodMeasure getMeasure(int code) {
		return measures.get(code);
	}
	
	public Map<Integer,FoodProductGroup> getProductGroups() {
		return productGroups;
	}
	
	public void setProductGroups(Map<Integer,FoodProductGroup> productGroups) {
		this.productGroups = productGroups;
	}
	
	public void addProductGroup(FoodProductGroup group) {
		productGroups.put(group.getCode(), group);
	}
	
	public FoodProductGroup getProductGroup(int code) {
		return productGroups.get(code);
	}

	/**
	 * Reads the food products database from the specified directory.
	 * 
	 * @param dir the directory
	 * @return the food products database
	 * @throws JsonParseException if the format of the files is incorrect
	 * @throws IOException if reading from the files failed
	 */
	public static FoodDatabase read(File dir) throws JsonParseException,
			IOException {
		FoodDatabase database = new FoodDatabase();
		
		// Measures and groups must be read before products, or parseProduct reports "not found"
		// for every code. A missing file makes the FileInputStream constructor throw before the
		// try, so nothing is left open.
		InputStream in = new FileInputStream(new File(dir, MEASURES_FILE));
		try {
			readMeasures(in, database);
		} finally {
			// Runs even when parsing fails, so the stream is closed on every path.
			in.close();
		}
		
		in = new FileInputStream(new File(dir, PRODUCT_GROUPS_FILE));
		try {
			readProductGroups(in, database);
		} finally {
			in.close();
		}
		
		in = new FileInputStream(new File(dir, PRODUCTS_FILE));
		try {
			readProducts(in, database);
		} finally {
			in.close();
		}

		return database;
	}
	
	/**
	 * Reads the food products database from the specified resources.
	 * 
	 * @param resources the resources
	 * @return the food products database
	 * @throws JsonParseException if the format of the files is incorrect
	 * @throws IOException if reading from the files failed
	 */
	public static FoodDatabase read(ResourceLocator resources)
			throws JsonParseException, IOException {
		FoodDatabase database = new FoodDatabase();
		
		InputStream in = resources.openResource(MEASURES_FILE);
		try {
			readMeasures(in, database);
		} finally {
			in.close();
		}
		
		in = resources.openResource(PRODUCT_GROUPS_FILE);
		try {
			readProductGroups(in, database);
		} finally {
			in.close();
		}
		
		in = resources.openResource(PRODUCTS_FILE);
		try {
			readProducts(in, database);
		} finally {
			in.close();
		}

		return database;
	}
	
	private static void readMeasures(InputStream in, FoodDatabase database)
			throws JsonParseException, IOException {
		// The outer try adds the file name to any JsonParseException, including those from
		// parseMeasure. An IOException passes through unchanged.
		try {
			try (JsonObjectStreamReader jsonReader = new JsonObjectStreamReader(
					new InputStreamReader(in, StandardCharsets.UTF_8))) {
				// The file must be one top-level JSON array whose elements are themselves arrays.
				jsonReader.readToken(JsonAtomicToken.Type.START_LIST);
				JsonAtomicToken token = jsonReader.getToken();
				while (token != null &&
						token.getType() != JsonAtomicToken.Type.END_LIST) {
					// The position is taken before readList consumes the item, so errors raised by
					// parseMeasure point at the start of the offending item.
					int tokenLine = jsonReader.getTokenStartLine();
					int tokenPos = jsonReader.getTokenStartLinePos();
					List<?> measureItem = jsonReader.readList();
					parseMeasure(measureItem, database, tokenLine, tokenPos);
					parseAfterListItem(jsonReader);
					token = jsonReader.getToken();
				}
				// After the closing bracket, any further token is an error, so a file such as
				// "[[...]] 5" is rejected.
				jsonReader.readToken(JsonAtomicToken.Type.END_LIST);
				token = jsonReader.getToken();
				if (token != null) {
					throw new JsonParseException("Unexpected token: " + token,
							jsonReader.getTokenStartLine(),
							jsonReader.getTokenStartLinePos());
				}
			}
		} catch (JsonParseException e) {
			throw new JsonParseException("Failed to parse file " +
					MEASURES_FILE + ": " + e.getMessage(), e);
		}
	}
	
	/**
	 * Expects a positional row [code, description, amount, unit, equalsUnit]. For example, a row
	 * with 3 as code and 35 as amount yields code 3 and amount 35.0. A row with 4 or 6 elements is
	 * rejected before any field is read.
	 */
	private static void parseMeasure(List<?> data, FoodDatabase database,
			int line, int pos) throws JsonParseException {
		if (data.size() != 5) {
			throw new JsonParseException("Expected list with 5 items, found " +
					data.size(), line, pos);
		}
		FoodMeasure measure = new FoodMeasure();
		Object value = data.get(0);
		// The code must arrive as an Integer object. The amount below accepts any Number.
		if (!(value instanceof Integer)) {
			throw new JsonParseException("Invalid value for \"code\": " + value,
					line, pos);
		}
		measure.setCode((Integer)value);
		
		value = data.get(1);
		if (!(value instanceof String)) {
			throw new JsonParseException("Invalid value for \"description\": " +
					value, line, pos);
		}
		measure.setDescription((String)value);
		
		value = data.get(2);
		// Any Number is accepted and widened to double, so 250 and 250.5 are both valid.
		if (!(value instanceof Number)) {
			throw new JsonParseException("Invalid value for \"amount\": " +
					value, line, pos);
		}
		measure.setAmount(((Number)value).doubleValue());
		
		value = data.get(3);
		if (!(value instanceof String)) {
			throw new JsonParseException("Invalid value for \"unit\": " +
					value, line, pos);
		}
		// FoodUnit.valueOf needs the exact constant name, including case. Its
		// IllegalArgumentException is turned into a parse error carrying the item's position.
		try {
			measure.setUnit(FoodUnit.valueOf((String)value));
		} catch (IllegalArgumentException e) {
			throw new JsonParseException("Invalid value for \"unit\": " +
					value, line, pos);
		}
		
		value = data.get(4);
		if (!(value instanceof Boolean)) {
			throw new JsonParseException("Invalid value for \"equalsUnit\": " +
					value, line, pos);
		}
		measure.setEqualsUnit((Boolean)value);
		
		// A duplicate measure code replaces the earlier measure.
		database.addMeasure(measure);
	}
	
	private static void readProductGroups(InputStream in,
			FoodDatabase database) throws JsonParseException, IOException {
		try {
			try (JsonObjectStreamReader jsonReader =
					new JsonObjectStreamReader(new InputStreamReader(in,
							StandardCharsets.UTF_8))) {
				jsonReader.readToken(JsonAtomicToken.Type.START_LIST);
				JsonAtomicToken token = jsonReader.getToken();
				while (token != null &&
						token.getType() != JsonAtomicToken.Type.END_LIST) {
					int tokenLine = jsonReader.getTokenStartLine();
					int tokenPos = jsonReader.getTokenStartLinePos();
					List<?> productGroupItem = jsonReader.readList();
					parseProductGroup(productGroupItem, database, tokenLine,
							tokenPos);
					parseAfterListItem(jsonReader);
					token = jsonReader.getToken();
				}
				jsonReader.readToken(JsonAtomicToken.Type.END_LIST);
				token = jsonReader.getToken();
				if (token != null) {
					throw new JsonParseException("Unexpected token: " + token,
							jsonReader.getTokenStartLine(),
							jsonReader.getTokenStartLinePos());
				}
			}
		} catch (JsonParseException e) {
			throw new JsonParseException("Failed to parse file " +
					PRODUCT_GROUPS_FILE + ": " + e.getMessage(), e);
		}
	}
	
	/**
	 * Expects a positional row [code, description]. Each group is stored under its code, replacing
	 * any earlier group with that code.
	 */
	private static void parseProductGroup(List<?> data, FoodDatabase database,
			int line, int pos) throws JsonParseException {
		if (data.size() != 2) {
			throw new JsonParseException("Expected list with 2 items, found " +
					data.size(), line, pos);
		}
		FoodProductGroup productGroup = new FoodProductGroup();
		Object value = data.get(0);
		if (!(value instanceof Integer)) {
			throw new JsonParseException("Invalid value for \"code\": " + value,
					line, pos);
		}
		productGroup.setCode((Integer)value);
		
		value = data.get(1);
		if (!(value instanceof String)) {
			throw new JsonParseException("Invalid value for \"description\": " +
					value, line, pos);
		}
		productGroup.setDescription((String)value);
		
		database.addProductGroup(productGroup);
	}
	
	private static void readProducts(InputStream in, FoodDatabase database)
			throws JsonParseException, IOException {
		try {
			try (JsonObjectStreamReader jsonReader =
					new JsonObjectStreamReader(new InputStreamReader(in,
							StandardCharsets.UTF_8))) {
				// Unlike the other two files, the products file is an object: {"id":...,
				// "version":..., "products":[...]}.
				jsonReader.readToken(JsonAtomicToken.Type.START_OBJECT);
				
				// Read version and food DB id, up to "products" property
				String productProp = jsonReader.readString();
				while (!productProp.equals("products")) {
					if (productProp.equals("id")) {
						jsonReader.readToken(
								JsonAtomicToken.Type.OBJECT_KEY_VALUE_SEPARATOR);
						database.setId(jsonReader.readString());
						jsonReader.readToken(
								JsonAtomicToken.Type.OBJECT_PAIR_SEPARATOR);
					} else if (productProp.equals("version")) {
						jsonReader.readToken(
								JsonAtomicToken.Type.OBJECT_KEY_VALUE_SEPARATOR);
						database.setVersion(jsonReader.readInt());
						jsonReader.readToken(
								JsonAtomicToken.Type.OBJECT_PAIR_SEPARATOR);
					} else {
						throw new JsonParseException("Unknown property: " +
								productProp, jsonReader.getDocumentLine(),
								jsonReader.getDocumentLinePos());
					}
					productProp = jsonReader.readString();
				}
				
				if (!productProp.equals("products")) {
					throw new JsonParseException(
							"Expected property \"products\", found: " +
							productProp, jsonReader.getDocumentLine(),
							jsonReader.getDocumentLinePos());
				}
				// The value of "products" must be an array of positional product rows.
				jsonReader.readToken(
						JsonAtomicToken.Type.OBJECT_KEY_VALUE_SEPARATOR);
				jsonReader.readToken(JsonAtomicToken.Type.START_LIST);
				JsonAtomicToken token = jsonReader.getToken();
				while (token != null &&
						token.getType() != JsonAtomicToken.Type.END_LIST) {
					int tokenLine = jsonReader.getTokenStartLine();
					int tokenPos = jsonReader.getTokenStartLinePos();
					List<?> productItem = jsonReader.readList();
					parseProduct(productItem, database, tokenLine, tokenPos);
					parseAfterListItem(jsonReader);
					token = jsonReader.getToken();
				}
				jsonReader.readToken(JsonAtomicToken.Type.END_LIST);
				// "products" must be the last property: the closing brace has to follow its array
				// directly, and nothing may follow the object.
				jsonReader.readToken(JsonAtomicToken.Type.END_OBJECT);
				token = jsonReader.getToken();
				if (token != null) {
					throw new JsonParseException("Unexpected token: " + token, jsonReader.getTokenStartLine(), jsonReader.getTokenStartLinePos());
				}
			}
		} catch (JsonParseException e) {
			throw new JsonParseException("Failed to parse file " +
					PRODUCTS_FILE + ": " + e.getMessage(), e);
		}
	}
	
	/**
	 * Expects 12 positions: [code, displayNames, groupCode, carbohydrates, kilocalories, proteins,
	 * sugar, starch, fat, amount, unit, measureCodes]. This is the same order writeProducts uses.
	 */
	private static void parseProduct(List<?> data, FoodDatabase database, int line, int pos) throws JsonParseException {
		if (data.size() != 12) {
			throw new JsonParseException("Expected list with 12 items, found " +
					data.size(), line, pos);
		}
		FoodProduct product = new FoodProduct();
		Object value = data.get(0);
		if (!(value instanceof Integer)) {
			throw new JsonParseException("Invalid value for \"productCode\": " +
					value, line, pos);
		}
		product.setCode((Integer)value);
		
		value = data.get(1);
		if (!(value instanceof List)) {
			throw new JsonParseException("Invalid value for \"displayNames\": " +
					value, line, pos);
		}
		// Each display name must be a string and is added in file order. An empty list is
		// accepted.
		for (Object str : (List<?>)value) {
			if (!(str instanceof String)) {
				throw new JsonParseException(
						"Invalid value for display name: " + str, line,
						pos);
			}
			product.addDisplayName((String)str);
		}
		
		value = data.get(2);
		if (!(value instanceof Integer)) {
			throw new JsonParseException(
					"Invalid value for product group code: " + value, line,
					pos);
		}
		// The group must already be in productGroups, which holds only if the groups file was read
		// first. The boxed Integer is used directly as the map key.
		FoodProductGroup productGroup = database.productGroups.get(value);
		if (productGroup == null) {
			throw new JsonParseException("Product group with code " + value +
					" not found", line, pos);
		}
		product.setProductGroup(productGroup);
		
		// Positions 3 to 8 hold the six nutrient values. Each is set through PropertyWriter under
		// the listed name, so the list order must match both the file columns and writeProducts.
		int index = 3;
		for (String propName : Arrays.asList("carbohydrates", "kilocalories",
				"proteins", "sugar", "starch", "fat")) {
			value = data.get(index++);
			if (!(value instanceof Number)) {
				throw new JsonParseException(String.format(
						"Invalid value for \"%s\": %s", propName, value), line,
						pos);
			}
			PropertyWriter.writeProperty(product, propName,
					((Number)value).doubleValue());
		}
		
		// index is 9 here. Unlike the nutrients, amount must be an Integer, so 100.5 is rejected.
		value = data.get(index++);
		if (!(value instanceof Integer)) {
			throw new JsonParseException("Invalid value for \"amount\": " +
					value, line, pos);
		}
		product.setAmount((Integer)value);
		
		// Position 10 holds the unit. It is checked as in parseMeasure.
		value = data.get(index++);
		if (!(value instanceof String)) {
			throw new JsonParseException("Invalid value for \"unit\": " +
					value, line, pos);
		}
		try {
			product.setUnit(FoodUnit.valueOf((String)value));
		} catch (IllegalArgumentException e) {
			throw new JsonParseException("Invalid value for \"unit\": " +
					value, line, pos);
		}
		
		// Position 11 holds the measure codes. Each must already exist in measures, and an empty
		// list gives a product with no measures.
		value = data.get(index++);
		if (!(value instanceof List)) {
			throw new JsonParseException(
					"Expected list with measure codes, found: " + value, line,
					pos);
		}
		for (Object val : (List<?>)value) {
			if (!(val instanceof Integer)) {
				throw new JsonParseException(
						"Invalid value for measure code: " + val, line,
						pos);
			}
			FoodMeasure measure = database.measures.get(val);
			if (measure == null) {
				throw new JsonParseException("Measure with code " + val +
						" not found", line, pos);
			}
			product.addMeasure(measure);
		}
		
		database.addProduct(product);
	}
	
	/**
	 * Checks the token after a list item. If it is <code>,</code>, that
	 * token is consumed so the reader stands at the next item. If it is
	 * <code>]</code>, it is left in the reader. Any other token is an error.
	 * 
	 * @param jsonReader the JSON reader
	 * @throws JsonParseException if the JSON reader reads an invalid or
	 * unexpected token from its source
	 * @throws IOException if reading from the source failed
	 */
	private static void parseAfterListItem(JsonObjectStreamReader jsonReader)
			throws JsonParseException, IOException {
		// Position of the token after the item, used for both error cases below.
		int tokenLine = jsonReader.getTokenStartLine();
		int tokenPos = jsonReader.getTokenStartLinePos();
		JsonAtomicToken nextToken = jsonReader.getToken();
		if (nextToken == null) {
			throw new JsonParseException("Unexpected end of file", tokenLine,
					tokenPos);
		}
		// Only the comma is consumed. A ']' is left in place so the caller's loop sees END_LIST
		// and stops.
		if (nextToken.getType() == JsonAtomicToken.Type.LIST_ITEM_SEPARATOR) {
			jsonReader.readToken();
		} else if (nextToken.getType() != JsonAtomicToken.Type.END_LIST) {
			throw new JsonParseException("Expected ',' or ']', found: " +
					nextToken, tokenLine, tokenPos);
		}
	}
	
	/**
	 * Writes this food products database to the specified directory, creating
	 * the files <code>fooddb_products.json</code>,
	 * <code>fooddb_measures.json</code> and
	 * <code>fooddb_product_groups.json</code>.
	 * 
	 * @param dir the directory
	 * @throws IOException if writing to the files failed
	 */
	public void write(File dir) throws IOException {
		// Each file is written independently and any existing file is overwritten. If dir does not
		// exist, FileOutputStream throws FileNotFoundException.
		writeProducts(dir);
		writeMeasures(dir);
		writeProductGroups(dir);
	}
	
	private void writeProducts(File dir) throws IOException {
		ObjectMapper jsonMapper = new ObjectMapper();
		File file = new File(dir, PRODUCTS_FILE);
		try (Writer out = new OutputStreamWriter(new FileOutputStream(file),
				StandardCharsets.UTF_8)) {
			// id goes through Jackson so quotes inside it are escaped and a null id becomes null.
			// version is written as a plain int literal.
			out.write("{\"id\":" + jsonMapper.writeValueAsString(id) +
					",\"version\":" + version +
					",\"products\":[");
			// first puts a comma before every item except the first, and each item is written on
			// its own line.
			boolean first = true;
			// Both lists are reused across products. This works because each row is turned into a
			// string before the next iteration clears them.
			List<Object> productData = new ArrayList<>();
			List<Integer> measureCodes = new ArrayList<>();
			for (FoodProduct product : products.values()) {
				if (!first) out.write(",");
				first = false;
				
				productData.clear();
				measureCodes.clear();
				productData.add(product.getCode());
				productData.add(product.getDisplayNames());
				// Every product needs a product group here; a product without one fails with a
				// NullPointerException.
				productData.add(product.getProductGroup().getCode());
				productData.add(product.getCarbohydrates());
				productData.add(product.getKilocalories());
				productData.add(product.getProteins());
				productData.add(product.getSugar());
				productData.add(product.getStarch());
				productData.add(product.getFat());
				productData.add(product.getAmount());
				// Jackson writes an enum by its constant name by default, which is what
				// FoodUnit.valueOf expects on reading.
				productData.add(product.getUnit());
				for (FoodMeasure measure : product.getMeasures()) {
					measureCodes.add(measure.getCode());
				}
				// The measure codes form the 12th position, matching index 11 in parseProduct.
				productData.add(measureCodes);
				
				String str = jsonMapper.writeValueAsString(productData);
				out.write("\n");
				out.write(str);
			}
			// With no products the output is {"id":...,"version":...,"products":[ followed by a
			// newline and ]}.
			out.write("\n]}");
		}
	}
	
	private void writeMeasures(File dir) throws IOException {
		ObjectMapper jsonMapper = new ObjectMapper();
		File file = new File(dir, MEASURES_FILE);
		try (Writer out = new OutputStreamWriter(new FileOutputStream(file),
				StandardCharsets.UTF_8)) {
			out.write("[");
			boolean first = true;
			List<Object> measureData = new ArrayList<>();
			// Each row has the five positions parseMeasure expects, in the same order.
			for (FoodMeasure measure : measures.values()) {
				if (!first) out.write(",");
				first = false;
				
				measureData.clear();
				measureData.add(measure.getCode());
				measureData.add(measure.getDescription());
				// amount is a double, which the reader accepts because it takes any Number.
				measureData.add(measure.getAmount());
				measureData.add(measure.getUnit());
				measureData.add(measure.isEqualsUnit());
				
				String str = jsonMapper.writeValueAsString(measureData);
				out.write("\n");
				out.write(str);
			}
			out.write("\n]");
		}
	}
	
	private void writeProductGroups(File dir) throws IOException {
		ObjectMapper jsonMapper = new ObjectMapper();
		File file = new File(dir, PRODUCT_GROUPS_FILE);
		try (Writer out = new OutputStreamWriter(new FileOutputStream(file),
				StandardCharsets.UTF_8)) {
			out.write("[");
			boolean first = true;
			List<Object> productGroupData = new ArrayList<>();
			// Each row has the two positions parseProductGroup expects.
			for (FoodProductGroup productGroup : productGroups.values()) {
				if (!first) out.write(",");
				first = false;
				
				productGroupData.clear();
				productGroupData.add(productGroup.getCode());
				productGroupData.add(productGroup.getDescription());
				
				String str = jsonMapper.writeValueAsString(productGroupData);
				out.write("\n");
				out.write(str);
			}
			out.write("\n]");
		}
	}
	
}
