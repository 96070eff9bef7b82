/*
 * Backs Kotlin's platform random source with ThreadLocalRandom. The generator is looked up again
 * on every getImpl call rather than stored, so each calling thread gets its own.
 */
package app.random;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import kotlin.random.AbstractPlatformRandom;

/** Provider for {@link ThreadLocalRandom} */
public final class ThreadLocalRandomProvider extends AbstractPlatformRandom {

    @Override
    public Random getImpl() {
        ThreadLocalRandom current = ThreadLocalRandom.current();
        return current;
    }
}
