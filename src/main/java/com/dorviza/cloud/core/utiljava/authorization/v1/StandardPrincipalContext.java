/*
 * Builds a fixed permission table once, during class initialization, and exposes it as a single
 * shared PrincipalContext. Keys are the asString forms of roles, licenses and service principals.
 * Each value is the listed items mapped through asString and joined with single spaces. Values may
 * name other keys, so some entries are given through other roles. For example, CLOUD_ADMIN lists
 * CLOUD_MONITOR, CLOUD_MONITOR lists CLOUD_INSPECTOR, and CLOUD_INSPECTOR lists CLOUD_DEMO. The
 * finished map is wrapped by QueryMatrix.of and then PrincipalContextConstant.of. getInstance
 * returns the result.
 */
package com.dorviza.cloud.core.utiljava.authorization.v1;

import com.dorviza.cloud.core.utiljava.authorization.AsString;
import com.dorviza.cloud.core.utiljava.authorization.Binding;
import com.dorviza.cloud.core.utiljava.authorization.Principal;
import com.dorviza.cloud.core.utiljava.authorization.PrincipalContext;
import com.dorviza.cloud.core.utiljava.authorization.PrincipalContextConstant;
import com.dorviza.cloud.core.utiljava.authorization.QueryMatrix;
import com.dorviza.cloud.core.utiljava.authorization.predef.Check;

import java.util.HashMap;
import java.util.Map;

import org.jooq.lambda.Seq;

public class StandardPrincipalContext {

  /**
   * Assigned exactly once, at the end of the static block, and then shared by every caller of
   * getInstance.
   */
  private static final PrincipalContextConstant CONTEXT;

  /*
   * Maps each role, license or service principal to the space-separated
   * permissions (and nested roles) it grants.
   */
  static {
    // A HashMap keeps no insertion order, so an entry may name a key that is put later, as
    // CLOUD_MONITOR does with CLOUD_INSPECTOR. A second put with the same key string would
    // silently replace the earlier value.
    Map<String, String> m = new HashMap<>();

    //monitoring querying
    m.put(Check.SystemRole.CLOUD_MONITOR.asString(),
        Seq.of(
            Check.Search.ALLQUERIES,
            Check.Search.NON_AUGMENTED.resolveAll(),
            Check.SystemRole.CLOUD_INSPECTOR,
            Check.Proxy.SESSIONS_LOGOUT)
            .map(AsString::asString).toString(" "));

    // For a single-item list such as CLOUD_DEMO's, the join adds no separator, so the value is
    // just that one permission string.
    m.put(Check.SystemRole.CLOUD_INSPECTOR.asString(),
        Seq.of(
            Check.SystemRole.CLOUD_DEMO,
            Check.Search.LOADKIBANA,
            Check.Search.NON_AUGMENTED.resolve(Binding.of("ecc_*")),
            Check.SystemTasks.CANARY,
            Check.SystemTasks.SOURCEMAPS,
            Check.Proxy.SESSIONS,
            Check.Packshots.DEV_CONSOLE,
            Check.SystemTasks.ApiSpec.ADMIN,
            Check.Usage.ALLQUERIES,
            Check.Search.NON_AUGMENTED.resolve(Binding.of("usagetracking-*"))
        ).map(AsString::asString).toString(" "));

    //new account creation
    m.put(Check.SystemRole.CLOUD_SERVICE.asString(), Seq.of(
        Check.Service.ACCOUNTS_LIST,
        Check.Service.ACCOUNTS_REQUEST,
        Check.Packshots.DEV_CONSOLE)
        .map(AsString::asString).toString(" "));

    // Subscription.ADMIN appears here as a granted item and is also a key of its own entry below.
    m.put(Check.SystemRole.CLOUD_ADMIN.asString(), Seq.of(
        Check.SystemRole.CLOUD_MONITOR,
        Check.SystemRole.CLOUD_SERVICE,
        Check.Repo.SYSTEMADMIN,
        Check.Subscription.ADMIN,
        Check.Search.TEMPLATE,
        Check.Search.INDEX,
        Check.Usage.ROLLUP,
        Check.Flexo.FLEXO_IOT_ADMIN)
        .map(AsString::asString).toString(" "));

    m.put(Check.SystemRole.CLOUD_ACCOUNTCREATOR.asString(), Seq.of(
        Check.IAM.ACCOUNT_CREATE,
        Check.Service.ACCOUNTS_LIST)
        .map(AsString::asString).toString(" "));

    m.put(Check.SystemRole.CLOUD_SALESOPERATOR.asString(), Seq.of(
        Check.IAM.ACCOUNT_CREATE)
        .map(AsString::asString).toString(" "));

    m.put(Check.SystemRole.CLOUD_DEMO.asString(), Seq.of(
        Check.SystemTasks.Legion.DYNAMIC_SPARE)
        .map(AsString::asString).toString(" "));

    m.put(Check.Subscription.ADMIN.asString(), Seq.of(
        Check.Subscription.MANAGE,
        Check.IAM.ACCOUNT_CREATE)
        .map(AsString::asString).toString(" "));

    m.put(Check.SystemRole.DIR_CLIENT.asString(), Seq.of(
        Check.Dir.REPO_CREATE)
        .map(AsString::asString).toString(" "));

    m.put(Check.SystemRole.DIR_ADMIN.asString(), Seq.of(
        Check.SystemRole.DIR_CLIENT,
        Check.Dir.INCARNATION_CREATE,
        Check.Dir.CLUSTER_CREATE,
        Check.Dir.CLUSTER_UPDATE)
        .map(AsString::asString).toString(" "));

    // Grants add, edit and delete on each IAM object type, plus AE_SETUP_ENABLE.
    m.put(Check.License.STANDARD_USER.asString(), Seq.of(
        Check.IAM.USER_ADD,
        Check.IAM.USER_EDIT,
        Check.IAM.USER_DELETE,

        Check.IAM.PARTNER_ADD,
        Check.IAM.PARTNER_EDIT,
        Check.IAM.PARTNER_DELETE,

        Check.IAM.GROUP_ADD,
        Check.IAM.GROUP_EDIT,
        Check.IAM.GROUP_DELETE,

        Check.IAM.PARTNERNETWORK_ADD,
        Check.IAM.PARTNERNETWORK_EDIT,
        Check.IAM.PARTNERNETWORK_DELETE,

        Check.IAM.EQUIPMENTNETWORK_ADD,
        Check.IAM.EQUIPMENTNETWORK_EDIT,
        Check.IAM.EQUIPMENTNETWORK_DELETE,

        Check.IAM.EQUIPMENT_ADD,
        Check.IAM.EQUIPMENT_EDIT,
        Check.IAM.EQUIPMENT_DELETE,

        Check.IAM.LOCATION_ADD,
        Check.IAM.LOCATION_EDIT,
        Check.IAM.LOCATION_DELETE,

        Check.IAM.AE_SETUP_ENABLE)
        .map(AsString::asString).toString(" "));

    // Both POWER_USER and AE_CONNECTION list only STANDARD_USER, so each value is exactly that
    // key's string.
    m.put(Check.License.POWER_USER.asString(), Seq.of(
        Check.License.STANDARD_USER)
        .map(AsString::asString).toString(" "));

    m.put(Check.License.AE_CONNECTION.asString(), Seq.of(
        Check.License.STANDARD_USER)
        .map(AsString::asString).toString(" "));


    // Service principals are built from literal names with Principal.of, and their asString form
    // is used as the key.
    m.put(Principal.of("esi:ecc-proxy").asString(), Seq.of(
        Check.SystemTasks.ApiSpec.ADMIN)
        .map(AsString::asString).toString(" "));
    m.put(Principal.of("esi:ecc-repo").asString(), Seq.of(
        Check.Search.ALLQUERIES,
        Check.Search.INDEX,
        Check.Search.TEMPLATE)
        .map(AsString::asString).toString(" "));
    // The Seq holds one element, the result of resolveAll on the role, which is then converted
    // through asString.
    m.put(Principal.of("esi:ecc-directory-client").asString(), Seq.of(
        Check.SystemRole.DIR_CLIENT.resolveAll())
        .map(AsString::asString).toString(" "));
    m.put(Principal.of("esi:ecc-directory-admin").asString(), Seq.of(
        Check.SystemRole.DIR_ADMIN.resolveAll())
        .map(AsString::asString).toString(" "));
    m.put(Principal.of("esi:ebs-licensing").asString(), Seq.of(
        Check.Subscription.ADMIN)
        .map(AsString::asString).toString(" "));
    // Names the Subscription.ADMIN and CLOUD_ACCOUNTCREATOR keys and also adds some equipment
    // permissions directly.
    m.put(Principal.of("esi:enf-licensing").asString(), Seq.of(
        Check.Subscription.ADMIN,
        Check.SystemRole.CLOUD_ACCOUNTCREATOR,
        Check.IAM.EQUIPMENTNETWORK_ADD,
        Check.IAM.EQUIPMENT_ADD,
        Check.IAM.EQUIPMENT_EDIT,
        Check.IAM.EQUIPMENT_DELETE)
        .map(AsString::asString).toString(" "));
    m.put(Principal.of("esi:ecc-iam").asString(), Seq.of(
        Check.Proxy.SESSIONS,
        Check.Proxy.SESSIONS_LOGOUT
    ).map(AsString::asString).toString(" "));

    m.put(Principal.of("esi:ecc-sso").asString(), Seq.of(
        Check.Proxy.SESSIONS,
        Check.Proxy.SESSIONS_LOGOUT,
        Check.Proxy.SESSION_ACCESS_UNSOLICITED
    ).map(AsString::asString).toString(" "));
    // Grants TRANSACTION_POST only for the single binding given, not the unbound permission.
    m.put(Principal.of("esi:ecc-view").asString(), Seq.of(
        Check.Subscription.TRANSACTION_POST.resolve(Binding.of("ECL-ECL-BTR-BTR"))
        )
        .map(AsString::asString).toString(" "));
    m.put(Principal.of("esi:usage-dashboard").asString(), Seq.of(
        Check.Search.TEMPLATE,
        Check.Usage.ALLQUERIES,
        Check.Search.NON_AUGMENTED.resolve(Binding.of("ecc_nodes*")),
        Check.Search.NON_AUGMENTED.resolve(Binding.of("ecc_events*")),
        Check.Search.NON_AUGMENTED.resolve(Binding.of("ecc_cluster_nodes*")))
        .map(AsString::asString).toString(" "));
    m.put(Principal.of("esi:usage-lambda").asString(), Seq.of(
        Check.Search.INDEX,
        Check.Usage.ROLLUP,
        Check.Usage.ALLQUERIES
    ).map(AsString::asString).toString(" "));
    m.put(Check.Usage.PRODUCT_MGR.asString(), Seq.of(
        Check.Usage.ALLQUERIES)
        .map(AsString::asString).toString(" "));


    // Kept in a local so that the same Principal is both the key here and the only item granted to
    // the worker entry below.
    final Principal bsu = Principal.of("esi:bsu-packshots");
    m.put(bsu.asString(), Seq.of(
        Check.Subscription.TRANSACTION_POST.resolve(Binding.of("ECL-APS-APSTR-APSTR")),
        Check.IAM.GROUP_ADD)
        .map(AsString::asString).toString(" "));

    // The value is just bsu's string, so this worker is granted whatever the bsu-packshots key
    // resolves to.
    m.put(Principal.of("esi:bsu-packshots-worker").asString(), Seq.of(
        bsu
    ).map(AsString::asString).toString(" "));

    m.put(Principal.of("esi:bsu-portal").asString(), Seq.of(
        Check.Subscription.MANAGE)
        .map(AsString::asString).toString(" "));
    m.put(Principal.of("esi:bsu-billing").asString(), Seq.of(
        Check.Subscription.ADMIN)
        .map(AsString::asString).toString(" "));

    m.put(Check.SystemRole.SAAS_ENGINE.asString(), Seq.of(
        Check.Packshots.TRANSACTION_DEFERRED
    ).map(AsString::asString).toString(" "));


    // Uses the same pattern as bsu: the connection principal is a key, and its worker entry below
    // lists only that principal.
    final Principal cadConnection = Principal.of("esi:ia-cad");
    m.put(cadConnection.asString(), Seq.of(
        Check.Subscription.TRANSACTION_POST.resolve(Binding.of("ECL-CAD-CADSTR-CADSTR"))
    ).map(AsString::asString).toString(" "));

    m.put(Principal.of("esi:ia-cad-worker").asString(), Seq.of(
        cadConnection
    ).map(AsString::asString).toString(" "));

    // Must run after every put, because the map is handed over here and never touched again.
    CONTEXT = PrincipalContextConstant.of(QueryMatrix.of(m));
  }

  /**
   * Holds no state, since all data is static.
   */
  StandardPrincipalContext() {
  }


  /**
   * Returns the same object on every call; callers see only the PrincipalContext type.
   */
  public static PrincipalContext getInstance() {
    return CONTEXT;
  }
}
