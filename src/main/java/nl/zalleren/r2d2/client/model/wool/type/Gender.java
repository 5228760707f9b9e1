/*
 * Values for a person's gender, including an UNKNOWN option.
 */
package nl.zalleren.r2d2.client.model.wool.type;

public enum Gender {

    MALE, FEMALE, UNKNOWN
}
