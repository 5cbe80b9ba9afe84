package ru.garnetix.util;

import java.util.List;

import ru.garnetix.migration.entity.Worker;

/**
 * Small helpers shared by the screens. Java, so that callers may treat a result both as nullable
 * and as non-null, as they do.
 */
public final class GarnetixUtils {

    private GarnetixUtils() {
    }

    /** The worker with this id in the list, or null. */
    public static Worker findWorkerByID(int id, List<Worker> workers) {
        for (Worker worker : workers) {
            if (worker.getId() == id) return worker;
        }
        return null;
    }
}
