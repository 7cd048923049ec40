// Part of the stand-in host: the start. Does the host's part for one operation (or one workflow
// participant calculation) on a JSON data file, prints the outcome and writes the store back.
//   Run <data.json> <entity> <operation> <pk>[,<pk>...] [--user <id>]
//   Run <data.json> workflow <plug-in class> <entity> <billno> [--user <id>]
package stub;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class Run {

    private Run() {
    }

    public static void main(String[] args) throws Exception {
        List<String> params = new ArrayList<>(Arrays.asList(args));
        int userAt = params.indexOf("--user");
        long userId = 1L;
        if (userAt >= 0) {
            userId = Long.parseLong(params.get(userAt + 1));
            params.subList(userAt, userAt + 2).clear();
        }
        if (params.size() < 4) {
            System.err.println("usage: Run <data.json> <entity> <operation> <pk>[,<pk>...] [--user <id>]\n"
                    + "       Run <data.json> workflow <plug-in class> <entity> <billno> [--user <id>]");
            System.exit(2);
        }
        File file = new File(params.get(0));
        Store.load(file);
        RequestContext.set(new RequestContext(userId));
        if ("workflow".equals(params.get(1))) {
            System.out.println("users: " + Workflow.calcUserIds(params.get(2), params.get(3), params.get(4)));
        } else {
            runOperation(params.get(1), params.get(2), params.get(3).split(","));
        }
        Store.save(file);
    }

    private static void runOperation(String entity, String operation, String[] pkTexts) {
        Object[] pks = new Object[pkTexts.length];
        for (int i = 0; i < pkTexts.length; i++) {
            pks[i] = pkTexts[i].matches("-?\\d+") ? (Object) Long.valueOf(pkTexts[i]) : pkTexts[i];
        }
        OperateOption option = OperateOption.create();
        OperationResult result = OperationServiceHelper.executeOperate(operation, entity, pks, option);
        System.out.println("success: " + result.isSuccess() + ", succeeded pks: " + result.getSuccessPkIds());
        for (OperateErrorInfo error : result.getAllErrorInfo()) {
            String bill = error.getBillNo() != null ? error.getBillNo() : String.valueOf(error.getPkValue());
            System.out.println("error [" + bill + "]: " + error.getMessage());
        }
        option.getVariables().forEach((name, value) -> System.out.println("option " + name + " = " + value));
    }
}
