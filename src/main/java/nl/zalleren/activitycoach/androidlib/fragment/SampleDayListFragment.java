/*
 * Turns the sample list of SampleListFragment into a flat list of display items grouped by day.
 * Each day gets a header Item with no sample, followed by one Item per sample on that day, with
 * days taken in the given timezone. showInitialData builds the list once; insertSample,
 * updateSample and deleteSample then keep it in step with single-sample changes, passing each item
 * change to the abstract insertItem, updateItem and deleteItem. sampleItemIndexes maps each sample
 * index to its item position and is shifted after every insert or delete.
 */
package nl.zalleren.activitycoach.androidlib.fragment;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.r2d2.client.model.sample.UTCSample;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

public abstract class SampleDayListFragment<T extends UTCSample>
		extends SampleListFragment<T> {
	/**
	 * Turns each sample's UTC time into a local day; insertSample and updateSample need it to be
	 * set first.
	 */
	private DateTimeZone timezone;
	private List<Item> items = new ArrayList<>();
	/**
	 * Entry i is the position in items of the i-th sample; items [header d1, s0, header d2, s1]
	 * give [1, 3].
	 */
	private List<Integer> sampleItemIndexes = new ArrayList<>();

	@Override
	protected void setToday(LocalDate today, DateTimeZone timezone) {
		this.timezone = timezone;
	}

	/**
	 * Each do* helper changes items first and then reports the same change to the subclass, so
	 * both lists stay equal.
	 */
	private void doInsertItem(int index, Item item) {
		items.add(index, item);
		insertItem(index, item);
	}

	private void doUpdateItem(int index, Item item) {
		Item oldItem = items.get(index);
		items.set(index, item);
		updateItem(index, oldItem, item);
	}

	private void doDeleteItem(int index) {
		deleteItem(index, items.remove(index));
	}

	protected abstract void showInitialItems(List<Item> items,
			LocalDate today, DateTimeZone timezone);

	protected abstract void insertItem(int index, Item item);

	protected abstract void updateItem(int index, Item oldItem, Item newItem);

	protected abstract void deleteItem(int index, Item item);

	@Override
	protected final void showInitialData(List<T> list, LocalDate today,
			DateTimeZone timezone) {
		this.timezone = timezone;
		LocalDate lastDate = null;
		for (int i = 0; i < list.size(); i++) {
			T sample = list.get(i);
			LocalDate sampleDate = sample.toDateTime().withZone(timezone)
					.toLocalDate();
			// A header is added whenever a sample's day differs from the previous sample's day, so
			// samples of one day must be consecutive to share one header.
			if (lastDate == null || !lastDate.isEqual(sampleDate)) {
				items.add(new Item(sampleDate));
				lastDate = sampleDate;
			}
			sampleItemIndexes.add(items.size());
			items.add(new Item(sampleDate, sample));
		}
		showInitialItems(items, today, timezone);
	}

	@Override
	protected final void insertSample(int sampleIndex, T sample) {
		// Number of items added ahead of the old samples from sampleIndex on; their stored
		// positions grow by this amount.
		int shift;
		int itemIndex;

		LocalDate date = sample.toDateTime().withZone(timezone).toLocalDate();
		if (sampleItemIndexes.isEmpty()) {
			// List is empty
			shift = 2;
			doInsertItem(0, new Item(date));
			doInsertItem(1, new Item(date, sample));
			itemIndex = 1;
		} else if (sampleIndex == 0) {
			// Insert at top of list
			shift = 1;
			itemIndex = sampleItemIndexes.get(sampleIndex);
			LocalDate firstDate = items.get(itemIndex).date;
			if (!firstDate.isEqual(date)) {
				// The old first sample sits right after its header, so the new header takes slot
				// itemIndex - 1 and the new sample goes at itemIndex; old indexes [1, 3] become
				// [1, 3, 5] with shift 2.
				doInsertItem(itemIndex - 1, new Item(date));
				shift++;
			}
			doInsertItem(itemIndex, new Item(date, sample));
		} else if (sampleIndex == sampleItemIndexes.size()) {
			// Append at end of list
			shift = 0;
			int previousItemIndex = sampleItemIndexes.get(sampleIndex - 1);
			LocalDate lastDate = items.get(previousItemIndex).date;
			itemIndex = previousItemIndex;
			if (!lastDate.isEqual(date)) {
				itemIndex++;
				doInsertItem(itemIndex, new Item(date));
			}
			itemIndex++;
			doInsertItem(itemIndex, new Item(date, sample));
		} else {
			// Insert between other samples
			shift = 0;
			int previousItemIndex = sampleItemIndexes.get(sampleIndex - 1);
			int nextItemIndex = sampleItemIndexes.get(sampleIndex);
			LocalDate previousDate = items.get(previousItemIndex).date;
			LocalDate nextDate = items.get(nextItemIndex).date;
			// With items [header d1, s0, header d2, s1] and indexes [1, 3], a d1 sample at
			// sampleIndex 1 lands at 2 and the indexes become [1, 2, 4].
			if (previousDate.isEqual(date)) {
				// Insert below last sample of day
				itemIndex = previousItemIndex + 1;
				doInsertItem(itemIndex, new Item(date, sample));
				shift++;
			} else if (nextDate.isEqual(date)) {
				// Insert above first sample of day
				itemIndex = nextItemIndex;
				doInsertItem(itemIndex, new Item(date, sample));
				shift++;
			} else {
				// Day doesn't exist yet; insert day and sample
				itemIndex = nextItemIndex;
				// Neither neighbour shares the day, so the next sample's header is at
				// nextItemIndex - 1; the new header and sample take that slot and the one after,
				// pushing the next day down by two.
				doInsertItem(itemIndex - 1, new Item(date));
				doInsertItem(itemIndex, new Item(date, sample));
				shift += 2;
			}
		}
		// Insert item index and update subsequent ones with the shift
		sampleItemIndexes.add(sampleIndex, itemIndex);
		for (int i = sampleIndex + 1; i < sampleItemIndexes.size(); i++) {
			sampleItemIndexes.set(i, sampleItemIndexes.get(i) + shift);
		}
	}

	@Override
	protected final void updateSample(int sampleIndex, T oldSample,
			T newSample) {
		LocalDate date = newSample.toDateTime().withZone(timezone)
				.toLocalDate();
		// Only the item at the sample's position is replaced; no header is added, moved or
		// removed.
		doUpdateItem(sampleItemIndexes.get(sampleIndex),
				new Item(date, newSample));
	}

	@Override
	protected final void deleteSample(int sampleIndex, T sample) {
		int shift;
		int itemIndex = sampleItemIndexes.get(sampleIndex);
		LocalDate date = items.get(itemIndex).date;

		if (sampleItemIndexes.size() == 1) {
			// This was the last item in the list; clear list
			shift = 0;
			while (!items.isEmpty()) {
				doDeleteItem(0);
			}
		} else if (sampleIndex == 0) {
			// Delete from top of list
			shift = -1;
			int nextItemIndex = sampleItemIndexes.get(1);
			LocalDate nextDate = items.get(nextItemIndex).date;
			// If the next sample is on another day, header 0 held only this sample, so the header
			// is deleted first and the sample then sits one slot higher.
			if (!nextDate.isEqual(date)) {
				// This was the last item for the day
				doDeleteItem(0);
				shift--;
				itemIndex--;
			}
			doDeleteItem(itemIndex);
		} else if (sampleIndex != sampleItemIndexes.size() - 1) {
			// Delete from middle of list
			shift = 0;
			int previousItemIndex = sampleItemIndexes.get(sampleIndex - 1);
			int nextItemIndex = sampleItemIndexes.get(sampleIndex + 1);
			LocalDate previousDate = items.get(previousItemIndex).date;
			LocalDate nextDate = items.get(nextItemIndex).date;
			// While a neighbour shares the day, the header stays; otherwise the header and sample
			// sit at itemIndex - 1 and itemIndex, so deleting itemIndex - 1 twice removes both.
			if (previousDate.isEqual(date) || nextDate.isEqual(date)) {
				// There's another item on this day
				doDeleteItem(itemIndex);
				shift--;
			} else {
				// This was the last item on this day
				doDeleteItem(itemIndex - 1);
				doDeleteItem(itemIndex - 1);
				shift -= 2;
			}
		} else {
			// Delete from end of list
			shift = 0;
			int previousItemIndex = sampleItemIndexes.get(sampleIndex - 1);
			LocalDate previousDate = items.get(previousItemIndex).date;
			if (!previousDate.isEqual(date)) {
				// This was the last item for the day
				doDeleteItem(items.size() - 2);
			}
			doDeleteItem(items.size() - 1);
		}
		// Delete item index and update subsequent ones with the shift
		sampleItemIndexes.remove(sampleIndex);
		// After the removal, the later samples start at sampleIndex, so the shift starts there.
		for (int i = sampleIndex; i < sampleItemIndexes.size(); i++) {
			sampleItemIndexes.set(i, sampleItemIndexes.get(i) + shift);
		}
	}

	/**
	 * A day header has a null sample. A sample item carries the sample and its local day, which
	 * the insert and delete code compares to find neighbours on the same day.
	 */
	public class Item {
		private LocalDate date = null;
		private T sample = null;

		public Item(LocalDate date) {
			this.date = date;
		}

		public Item(LocalDate date, T sample) {
			this.date = date;
			this.sample = sample;
		}

		public Item(Item item) {
			update(item);
		}

		public LocalDate getDate() {
			return date;
		}

		public T getSample() {
			return sample;
		}

		public void update(Item item) {
			this.date = item.date;
			this.sample = item.sample;
		}
	}
}
