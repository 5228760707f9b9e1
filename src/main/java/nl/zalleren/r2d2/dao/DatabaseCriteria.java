package nl.zalleren.r2d2.dao;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Filter for database queries. A null criteria means all rows. The same
 * criteria are evaluated in SQL by the database and in memory by {@link
 * DatabaseCriteriaMatcher}, with the same semantics: a value that is
 * compared with a numeric column is compared as a number, otherwise values
 * are compared as strings; a column value NULL only matches Equal(column,
 * null), and NotEqual(column, null) matches every non-NULL value.
 *
 * <p>JSON form: {"op": "equal|notEqual|greaterEqual|lessThan", "column":
 * ..., "value": ...} or {"op": "and|or", "criteria": [...]}.</p>
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "op")
@JsonSubTypes({
		@JsonSubTypes.Type(value = DatabaseCriteria.Equal.class, name = "equal"),
		@JsonSubTypes.Type(value = DatabaseCriteria.NotEqual.class, name = "notEqual"),
		@JsonSubTypes.Type(value = DatabaseCriteria.GreaterEqual.class, name = "greaterEqual"),
		@JsonSubTypes.Type(value = DatabaseCriteria.LessThan.class, name = "lessThan"),
		@JsonSubTypes.Type(value = DatabaseCriteria.And.class, name = "and"),
		@JsonSubTypes.Type(value = DatabaseCriteria.Or.class, name = "or")
})
public abstract class DatabaseCriteria {

	/**
	 * Base class of a comparison between a column and a value.
	 */
	public abstract static class Column extends DatabaseCriteria {
		private String column;
		private Object value;

		protected Column(String column, Object value) {
			this.column = column;
			this.value = value;
		}

		public String getColumn() {
			return column;
		}

		public Object getValue() {
			return value;
		}

		@Override
		public String toString() {
			return getClass().getSimpleName() + "(" + column + ", " + value +
					")";
		}
	}

	public static class Equal extends Column {
		@JsonCreator
		public Equal(@JsonProperty("column") String column,
				@JsonProperty("value") Object value) {
			super(column, value);
		}
	}

	public static class NotEqual extends Column {
		@JsonCreator
		public NotEqual(@JsonProperty("column") String column,
				@JsonProperty("value") Object value) {
			super(column, value);
		}
	}

	public static class GreaterEqual extends Column {
		@JsonCreator
		public GreaterEqual(@JsonProperty("column") String column,
				@JsonProperty("value") Object value) {
			super(column, value);
		}
	}

	public static class LessThan extends Column {
		@JsonCreator
		public LessThan(@JsonProperty("column") String column,
				@JsonProperty("value") Object value) {
			super(column, value);
		}
	}

	/**
	 * Base class of And and Or. Null operands are ignored.
	 */
	public abstract static class Group extends DatabaseCriteria {
		private List<DatabaseCriteria> criteria = new ArrayList<>();

		protected Group(DatabaseCriteria[] operands) {
			if (operands == null)
				return;
			for (DatabaseCriteria operand : operands) {
				if (operand != null)
					criteria.add(operand);
			}
		}

		public List<DatabaseCriteria> getCriteria() {
			return criteria;
		}

		@Override
		public String toString() {
			return getClass().getSimpleName() + criteria;
		}
	}

	/**
	 * Conjunction. Without operands it matches all rows.
	 */
	public static class And extends Group {
		public And(DatabaseCriteria... operands) {
			super(operands);
		}

		@JsonCreator
		private And(@JsonProperty("criteria") List<DatabaseCriteria> operands) {
			super(operands == null ? null :
					operands.toArray(new DatabaseCriteria[0]));
		}
	}

	/**
	 * Disjunction. Without operands it matches no rows.
	 */
	public static class Or extends Group {
		public Or(DatabaseCriteria... operands) {
			super(operands);
		}

		@JsonCreator
		private Or(@JsonProperty("criteria") List<DatabaseCriteria> operands) {
			super(operands == null ? null :
					operands.toArray(new DatabaseCriteria[0]));
		}
	}
}
