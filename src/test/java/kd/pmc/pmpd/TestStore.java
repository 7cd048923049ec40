/*
 * Test helper around the stub store. Each load copies a classpath data file into the store and
 * resets the current user. Operations run and bills are read back through the same service helpers
 * the production code calls.
 */
package kd.pmc.pmpd;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import stub.Store;

/** Loads a test data file into the store and runs operations on it as the runner does. */
public final class TestStore {

    private TestStore() {
    }

    /**
     * The resource is copied to a temp file because Store.load takes a File, and the copy is
     * deleted when the JVM exits; a missing resource gives a null stream, so Files.copy throws
     * NullPointerException.
     */
    public static void load(String resource) throws IOException {
        File file = File.createTempFile("store", ".json");
        file.deleteOnExit();
        try (InputStream in = TestStore.class.getClassLoader().getResourceAsStream("data/" + resource)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Store.load(file);
        // Every load resets the current user to 1, so tests that switch users start from 1 again.
        RequestContext.set(new RequestContext(1L));
    }

    public static OperationResult run(String operation, String entity, Object... pks) {
        // pks may hold ids or in-memory DynamicObjects, as the tests pass both; each call uses a
        // fresh OperateOption.
        return OperationServiceHelper.executeOperate(operation, entity, pks, OperateOption.create());
    }

    public static DynamicObject get(String entity, Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }
}
