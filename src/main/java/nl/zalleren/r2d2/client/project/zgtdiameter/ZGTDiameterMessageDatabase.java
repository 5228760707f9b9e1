package nl.zalleren.r2d2.client.project.zgtdiameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Manages the message database and tells which messages must be shown on which
 * day.
 */
public class ZGTDiameterMessageDatabase {
	/**
	 * Must be set before findMessages is called, because it is iterated without a null check.
	 */
	private List<ZGTDiameterMessageDefinition> messages;

	/**
	 * The list of all messages.
	 *
	 * @return all messages
	 */
	public List<ZGTDiameterMessageDefinition> getMessages() {
		return messages;
	}

	/**
	 * The list of all messages.
	 *
	 * @param messages all messages
	 */
	public void setMessages(List<ZGTDiameterMessageDefinition> messages) {
		this.messages = messages;
	}

	/**
	 * Returns a list of messages which match the provided filter
	 */
	public List<ZGTDiameterMessageDefinition>
	findMessages(Map<String, ?> filter) {
		// Returns a new list in definition order. An empty filter matches every message.
		List<ZGTDiameterMessageDefinition> result = new ArrayList<>();
		for (ZGTDiameterMessageDefinition message : messages) {
			if (messageMatchesFilter(message, filter))
				result.add(message);
		}
		return result;
	}

	/**
	 * Filters a list of messages for the provided filter
	 */
	public void filterMessages(List<ZGTDiameterMessageDefinition> messagesList,
			Map<String, ?> filter) {
		// Removes non-matching messages in place, so the list must support removal through its
		// iterator.
		Iterator<ZGTDiameterMessageDefinition> iter =
				messagesList.iterator();
		while (iter.hasNext()) {
			if (!messageMatchesFilter(iter.next(), filter))
				iter.remove();
		}
	}

	/**
	 * Whether the message matches all filter options.
	 *
	 * @param message the message
	 * @param filter  the filter
	 * @return true if the message matches all filter options, or false
	 * otherwise
	 */
	public boolean messageMatchesFilter(ZGTDiameterMessageDefinition message,
			Map<String, ?> filter) {
		// All options must match. One failing option rejects the message.
		for (String key : filter.keySet()) {
			if (!messageMatchesFilter(message, key, filter.get(key)))
				return false;
		}
		return true;
	}

	/**
	 * Whether the message matches the filter option.
	 *
	 * @param message the message
	 * @param key     which filter option to use
	 * @param value   the filter option value
	 * @return true if the message matches the filter option, or false otherwise
	 */
	public boolean messageMatchesFilter(ZGTDiameterMessageDefinition message,
			String key, Object value) {
		// Each key expects a specific value type. Another type causes a ClassCastException, and a
		// null day number or flag fails on unboxing.
		switch (key) {
		case "behaviorGoals":
			return messageMatchesBehaviorGoalsFilter(message,
					(ZGTDiameterMessageBehaviorGoal[]) value);
		case "dayNum":
			return messageMatchesDayNumFilter(message, (Integer) value);
		// Start false matches END and OTHER messages. Start false together with end false leaves
		// only OTHER.
		case "start":
			return messageMatchesStartFilter(message, (Boolean) value);
		case "end":
			return messageMatchesEndFilter(message, (Boolean) value);
		case "dayPart":
			return messageMatchesDayPartFilter(message,
					(ZGTDiameterMessageDayPart) value);
		// An unknown key matches no message, so a misspelled key empties the result.
		default:
			return false;
		}
	}

	/**
	 * Whether the message matches the start filter option.
	 *
	 * @param message the message
	 * @param start   must the message target be start?
	 * @return true if the message matches the start filter option, or false
	 * otherwise
	 */
	private boolean messageMatchesStartFilter(ZGTDiameterMessageDefinition message,
			boolean start) {
		// A message with a null target is neither START nor END.
		boolean messageStart = message.getTarget() == ZGTDiameterMessageTarget.START;
		return start == messageStart;
	}

	/**
	 * Whether the message matches the end filter option.
	 *
	 * @param message the message
	 * @param end     must the message target be end?
	 * @return true if the message matches the end filter option, or false
	 * otherwise
	 */
	private boolean messageMatchesEndFilter(ZGTDiameterMessageDefinition message,
			boolean end) {
		boolean messageEnd = message.getTarget() == ZGTDiameterMessageTarget.END;
		return end == messageEnd;
	}

	/**
	 * Whether the message matches the day part option.
	 *
	 * @param message the message
	 * @param dayPart at which day part to show the message
	 * @return true if the message matches the day part filter option, or
	 * false otherwise
	 */
	private boolean messageMatchesDayPartFilter(ZGTDiameterMessageDefinition message,
			ZGTDiameterMessageDayPart dayPart) {
		// A message with no day parts never matches this option.
		for (ZGTDiameterMessageDayPart messageDayPart : message.getDayParts()) {
			// A message marked ALLDAYPARTS matches any requested part. Requesting ALLDAYPARTS
			// matches only messages that list it.
			if (messageDayPart == ZGTDiameterMessageDayPart.ALLDAYPARTS
					|| messageDayPart == dayPart)
				return true;
		}
		return false;
	}

	/**
	 * Whether the message matches the behavior goals filter option.
	 *
	 * @param message       the message
	 * @param behaviorGoals the accepted behavior goals
	 * @return true if the message matches the behavior goals filter option, or
	 * false otherwise
	 */
	private boolean messageMatchesBehaviorGoalsFilter(ZGTDiameterMessageDefinition message,
			ZGTDiameterMessageBehaviorGoal[] behaviorGoals) {
		ZGTDiameterMessageBehaviorGoal behaviorGoal = message.getBehaviorGoal();
		// Matches even when the accepted goals array is empty.
		if (behaviorGoal == ZGTDiameterMessageBehaviorGoal.ALLGOALS) {
			return true;
		}

		return Arrays.asList(behaviorGoals).contains(behaviorGoal);
	}

	/**
	 * Whether the message matches the day number filter option.
	 *
	 * @param message the message
	 * @param dayNum  the day number
	 * @return true if the message matches the day number filter option,
	 * or false otherwise
	 */
	private boolean messageMatchesDayNumFilter(ZGTDiameterMessageDefinition message,
			int dayNum) {
		for (ZGTDiameterMessagePhase phase : message.getPhases()) {
			// Both ends are inclusive: a phase from day 1 to day 7 matches days 1 through 7. A
			// message with no phases never matches.
			if (dayNum >= phase.startDay() && dayNum <= phase.endDay()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns a set with all the day parts of the provided message.
	 */
	public Set<ZGTDiameterMessageDayPart> getMessageDayParts(
			ZGTDiameterMessageDefinition message) {
		// A LinkedHashSet keeps the order the parts were added in and drops duplicate parts.
		Set<ZGTDiameterMessageDayPart> result = new LinkedHashSet<>();
		// ALLDAYPARTS expands to morning, afternoon and evening, in that order, and any other
		// listed parts are ignored.
		if (message.getDayParts().contains(ZGTDiameterMessageDayPart.ALLDAYPARTS)) {
			result.add(ZGTDiameterMessageDayPart.MORNING);
			result.add(ZGTDiameterMessageDayPart.AFTERNOON);
			result.add(ZGTDiameterMessageDayPart.EVENING);
		} else {
			result.addAll(message.getDayParts());
		}
		return result;
	}
}
