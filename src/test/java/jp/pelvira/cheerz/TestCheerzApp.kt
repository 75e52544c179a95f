/*
 * Serves as the test application and drains background work after every test.
 */
package jp.pelvira.cheerz

import android.app.Application
import java.lang.reflect.Method
import org.robolectric.TestLifecycleApplication

/**
 * The application in tests (robolectric.properties), as empty as CheerzApp. After each test, its background tasks
 * end and their results are dropped, so none reaches the next test's main looper while that test is set up.
 */
class TestCheerzApp : Application(), TestLifecycleApplication {
    override fun beforeTest(method: Method) {}

    override fun prepareTest(test: Any) {}

    /**
     * Drains the serial executor and drops posted results, so none lands in the next test's setup.
     */
    override fun afterTest(method: Method) = endBackgroundTasks()
}
