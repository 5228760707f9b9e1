package nl.zalleren.r2d2.dao;

/**
 * Column types. Java field types per type: BYTE: boolean (0/1) or byte;
 * SHORT, INT: int (or boolean as 0/1); LONG: long; FLOAT: float; DOUBLE:
 * double; STRING: String or enum (stored as toString()); TEXT, TEXT_MB4:
 * String (TEXT_MB4 may contain 4-byte UTF-8 characters); DATE: LocalDate
 * (yyyy-MM-dd); TIME: LocalTime (HH:mm:ss.SSS); DATETIME: LocalDateTime
 * (yyyy-MM-dd'T'HH:mm:ss.SSS); ISOTIME: DateTime (ISO 8601 with offset).
 */
public enum DatabaseType {
	BYTE,
	SHORT,
	INT,
	LONG,
	FLOAT,
	DOUBLE,
	STRING,
	TEXT,
	TEXT_MB4,
	DATE,
	TIME,
	DATETIME,
	ISOTIME
}
