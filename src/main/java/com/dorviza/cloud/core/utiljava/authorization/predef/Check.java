/*
 * Holds predefined authorization checks as static constants grouped in nested classes. There are
 * two kinds. Fixed principals are built with Principal.of from a path that starts with "/".
 * ScopeQuery values are built with ScopeQuery.fromFeatureString from a string without a leading
 * slash, and they become principals only when a Scope resolves them: Scopes.ALL gives one, a
 * ScopeSpec gives one per binding, and Scopes.NONE gives none. The class argument, not the
 * enclosing nested class, fixes each constant's principal type. The nesting only groups the
 * constants, and every path and feature string is written out in full.
 */
package com.dorviza.cloud.core.utiljava.authorization.predef;

import com.dorviza.cloud.core.utiljava.authorization.FeaturePrincipal;
import com.dorviza.cloud.core.utiljava.authorization.LicensePrincipal;
import com.dorviza.cloud.core.utiljava.authorization.Principal;
import com.dorviza.cloud.core.utiljava.authorization.ScopeQuery;
import com.dorviza.cloud.core.utiljava.authorization.SystemAbilityPrincipal;
import com.dorviza.cloud.core.utiljava.authorization.SystemRolePrincipal;

/**
 * Each nested class builds its constants when it is first initialized. An exception thrown while
 * building one shows up as an ExceptionInInitializerError for that nested class.
 */
public class Check {
    /**
     * Role
     */
    public static class SystemRole {
        /**
         * These role principals are fixed: they stay the same whatever scope is current, and their
         * paths use dots after the leading slash.
         */
        public static final SystemRolePrincipal CLOUD_MONITOR = Principal.of(SystemRolePrincipal.class, "/cloud.monitor");
        public static final SystemRolePrincipal CLOUD_ACCOUNTCREATOR = Principal.of(SystemRolePrincipal.class, "/cloud.accountcreator");
        public static final SystemRolePrincipal CLOUD_ADMIN = Principal.of(SystemRolePrincipal.class, "/cloud.admin");
        public static final SystemRolePrincipal CLOUD_SERVICE = Principal.of(SystemRolePrincipal.class, "/cloud.service");
        public static final SystemRolePrincipal CLOUD_SALESOPERATOR = Principal.of(SystemRolePrincipal.class, "/cloud.salesoperator");
        public static final SystemRolePrincipal CLOUD_INSPECTOR = Principal.of(SystemRolePrincipal.class, "/cloud.inspector");
        public static final SystemRolePrincipal CLOUD_DEMO = Principal.of(SystemRolePrincipal.class, "/cloud.demo");

        /**
         * Role feature strings use dots and no leading slash. Each resolves to role principals
         * through the current scope rather than being one fixed value.
         */
        public static final ScopeQuery<SystemRolePrincipal> DIR_ADMIN = ScopeQuery.fromFeatureString(SystemRolePrincipal.class, "dir.admin");
        public static final ScopeQuery<SystemRolePrincipal> DIR_CLIENT = ScopeQuery.fromFeatureString(SystemRolePrincipal.class, "dir.client");
        public static final ScopeQuery<SystemRolePrincipal> VENDOR = ScopeQuery.fromFeatureString(SystemRolePrincipal.class, "vendor");
        public static final ScopeQuery<SystemRolePrincipal> SAAS_ENGINE = ScopeQuery.fromFeatureString(SystemRolePrincipal.class, "saas.engine");
        public static final ScopeQuery<SystemRolePrincipal> OAUTH_PROVIDER = ScopeQuery.fromFeatureString(SystemRolePrincipal.class, "oauth.provider");
        public static final ScopeQuery<SystemRolePrincipal> FUSION = ScopeQuery.fromFeatureString(SystemRolePrincipal.class, "fusion");
        /**
         * A LicensePrincipal, even though it sits among the system roles.
         */
        public static final LicensePrincipal ESKOID = Principal.of(LicensePrincipal.class, "/eskoid");
    }

    public static class SystemTasks {
        /**
         * Every constant in SystemTasks, including its nested classes, is a fixed ability
         * principal, so no scope is needed to check them.
         */
        public static final SystemAbilityPrincipal CANARY = Principal.of(SystemAbilityPrincipal.class, "/system/canary");
        public static final SystemAbilityPrincipal SOURCEMAPS = Principal.of(SystemAbilityPrincipal.class, "/system/sourcemaps");


        public static class Legion {
            /**
             * Nested classes initialize separately, so this constant is built only when Legion
             * itself is first used.
             */
            public static final SystemAbilityPrincipal DYNAMIC_SPARE = Principal.of(SystemAbilityPrincipal.class, "/system/legion/dynamic-spare");
        }

        public static class ApiSpec {
            /**
             * The path starts with "/api-spec", not "/system", which shows that paths do not
             * follow the nesting.
             */
            public static final SystemAbilityPrincipal ADMIN = Principal.of(SystemAbilityPrincipal.class, "/api-spec/admin");
        }
    }

    public static class Proxy {
        /**
         * Three separate fixed abilities. Nothing here links SESSIONS_LOGOUT to SESSIONS even
         * though one path extends the other.
         */
        public static final SystemAbilityPrincipal SESSIONS = Principal.of(SystemAbilityPrincipal.class, "/proxy/sessions");
        public static final SystemAbilityPrincipal SESSIONS_LOGOUT = Principal.of(SystemAbilityPrincipal.class, "/proxy/sessions/logout");
        public static final SystemAbilityPrincipal SESSION_ACCESS_UNSOLICITED = Principal.of(SystemAbilityPrincipal.class, "/proxy/session/access/unsolicited");
    }

    public static class Dir {
        /**
         * All of these are ability queries with slash-separated feature strings, so each needs a
         * scope to produce principals.
         */
        public static final ScopeQuery<SystemAbilityPrincipal> INCARNATION_CREATE = ScopeQuery.fromFeatureString(SystemAbilityPrincipal.class, "dir/incarn/create");
        public static final ScopeQuery<SystemAbilityPrincipal> CLUSTER_CREATE = ScopeQuery.fromFeatureString(SystemAbilityPrincipal.class, "dir/cluster/create");
        public static final ScopeQuery<SystemAbilityPrincipal> CLUSTER_UPDATE = ScopeQuery.fromFeatureString(SystemAbilityPrincipal.class, "dir/cluster/update");
        public static final ScopeQuery<SystemAbilityPrincipal> REPO_CREATE = ScopeQuery.fromFeatureString(SystemAbilityPrincipal.class, "dir/repo/create");
    }

    public static class Repo {
        /**
         * A single fixed ability that is checked without any scope.
         */
        public static final SystemAbilityPrincipal SYSTEMADMIN = Principal.of(SystemAbilityPrincipal.class, "/repo/systemadmin");
    }

    public static class Search {
        /**
         * Search mixes scope queries with fixed principals. ALLQUERIES, NON_AUGMENTED and INDEX
         * need a scope, while LOADKIBANA and TEMPLATE do not.
         */
        public static final ScopeQuery<SystemAbilityPrincipal> ALLQUERIES = ScopeQuery.fromFeatureString(SystemAbilityPrincipal.class, "search/all-queries");
        public static final ScopeQuery<SystemAbilityPrincipal> NON_AUGMENTED = ScopeQuery.fromFeatureString(SystemAbilityPrincipal.class, "search/non-augmented");
        public static final SystemAbilityPrincipal LOADKIBANA = Principal.of(SystemAbilityPrincipal.class, "/search/load-kibana");
        public static final SystemAbilityPrincipal TEMPLATE = Principal.of(SystemAbilityPrincipal.class, "/search/template");
        public static final ScopeQuery<SystemAbilityPrincipal> INDEX = ScopeQuery.fromFeatureString(SystemAbilityPrincipal.class, "search/index");
    }

    public static class Service {
        /**
         * These are queries over FeaturePrincipal rather than ability principals, so they resolve
         * to feature principals.
         */
        public static final ScopeQuery<FeaturePrincipal> ACCOUNTS_LIST = ScopeQuery.fromFeatureString(FeaturePrincipal.class, "service/accounts/list");
        public static final ScopeQuery<FeaturePrincipal> ACCOUNTS_REQUEST = ScopeQuery.fromFeatureString(FeaturePrincipal.class, "service/accounts/request");
    }

    public static class Usage {
        /**
         * Usage mixes role queries, which use dots, with an ability query and a fixed ability,
         * which use slashes.
         */
        public static final ScopeQuery<SystemRolePrincipal> TRACKER = ScopeQuery.fromFeatureString(SystemRolePrincipal.class, "usage.tracker");
        public static final ScopeQuery<SystemRolePrincipal> PRODUCT_MGR = ScopeQuery.fromFeatureString(SystemRolePrincipal.class, "usage.product-mgr");
        /**
         * This is a different feature string from Search.ALLQUERIES, so the two values never stand
         * for each other.
         */
        public static final ScopeQuery<SystemAbilityPrincipal> ALLQUERIES = ScopeQuery.fromFeatureString(SystemAbilityPrincipal.class, "usage/all-queries");
        public static final SystemAbilityPrincipal ROLLUP = Principal.of(SystemAbilityPrincipal.class, "/usage/rollup");
    }

    public static class License {
        /**
         * License feature strings are passed exactly as written and are not split or rewritten
         * here.
         */
        public static final ScopeQuery<LicensePrincipal> POWER_USER = ScopeQuery.fromFeatureString(LicensePrincipal.class, "ECL-SA-PUSR");
        public static final ScopeQuery<LicensePrincipal> STANDARD_USER = ScopeQuery.fromFeatureString(LicensePrincipal.class, "ECL-SA-SUSR");
        public static final ScopeQuery<LicensePrincipal> AE_CONNECTION = ScopeQuery.fromFeatureString(LicensePrincipal.class, "ECL-AEE-AECON");
        /**
         * This uses the same text as SystemRole.CLOUD_SERVICE without its slash, but it is a
         * LicensePrincipal query, so the two are different values.
         */
        public static final ScopeQuery<LicensePrincipal> SERVICE_USER = ScopeQuery.fromFeatureString(LicensePrincipal.class, "cloud.service");
    }

    public static class Subscription {
        /**
         * ADMIN and MANAGE are fixed abilities. TRANSACTION_POST below is a scoped query whose
         * string does not share their "lic/" prefix.
         */
        public static final SystemAbilityPrincipal ADMIN = Principal.of(SystemAbilityPrincipal.class, "/lic/subscription/admin");
        public static final SystemAbilityPrincipal MANAGE = Principal.of(SystemAbilityPrincipal.class, "/lic/subscription/manage");
        public static final ScopeQuery<SystemAbilityPrincipal> TRANSACTION_POST = ScopeQuery.fromFeatureString(SystemAbilityPrincipal.class, "transaction/post");
    }

    public static class IAM {
        /**
         * IAM follows an add, edit and delete pattern for each entity. Every one is a
         * FeaturePrincipal query, resolved per binding of the current scope.
         */
        public static final ScopeQuery<FeaturePrincipal> USER_ADD = ScopeQuery.fromFeatureString(FeaturePrincipal.class, "iam/user/add");
        public static final ScopeQuery<FeaturePrincipal> USER_EDIT = ScopeQuery.fromFeatureString(FeaturePrincipal.class, "iam/user/edit");
        public static final ScopeQuery<FeaturePrincipal> USER_DELETE = ScopeQuery.fromFeatureString(FeaturePrincipal.class, "iam/user/delete");

        public static final ScopeQuery<FeaturePrincipal> GROUP_ADD = ScopeQuery.fromFeatureString(FeaturePrincipal.class, "iam/group/add");
        public static final ScopeQuery<FeaturePrincipal> GROUP_EDIT = ScopeQuery.fromFeatureString(FeaturePrincipal.class, "iam/group/edit");
        public static final ScopeQuery<FeaturePrincipal> GROUP_DELETE = ScopeQuery.fromFeatureString(FeaturePrincipal.class, "iam/group/delete");

        public static final ScopeQuery<FeaturePrincipal> PARTNERNETWORK_ADD = ScopeQuery.fromFeatureString(FeaturePrincipal.class, "iam/prtnrntw/add");
        public static final ScopeQuery<FeaturePrincipal> PARTNERNETWORK_EDIT = ScopeQuery.fromFeatureString(FeaturePrincipal.class, "iam/prtnrntw/edit");
        public static final ScopeQuery<FeaturePrincipal> PARTNERNETWORK_DELETE = ScopeQuery.fromFeatureString(FeaturePrincipal.class, "iam/prtnrntw/delete");

        public static final ScopeQuery<FeaturePrincipal> PARTNER_ADD = ScopeQuery.fromFeatureString(FeaturePrincipal.class, "iam/prtnr/add");
        public static final ScopeQuery<FeaturePrincipal> PARTNER_EDIT = ScopeQuery.fromFeatureString(FeaturePrincipal.class, "iam/prtnr/edit");
        public static final ScopeQuery<FeaturePrincipal> PARTNER_DELETE = ScopeQuery.fromFeatureString(FeaturePrincipal.class, "iam/prtnr/delete");

        public static final ScopeQuery<FeaturePrincipal> EQUIPMENTNETWORK_ADD = ScopeQuery.fromFeatureString(FeaturePrincipal.class, "iam/equipntw/add");
        public static final ScopeQuery<FeaturePrincipal> EQUIPMENTNETWORK_EDIT = ScopeQuery.fromFeatureString(FeaturePrincipal.class, "iam/equipntw/edit");
        public static final ScopeQuery<FeaturePrincipal> EQUIPMENTNETWORK_DELETE = ScopeQuery.fromFeatureString(FeaturePrincipal.class, "iam/equipntw/delete");

        public static final ScopeQuery<FeaturePrincipal> EQUIPMENT_ADD = ScopeQuery.fromFeatureString(FeaturePrincipal.class, "iam/equip/add");
        public static final ScopeQuery<FeaturePrincipal> EQUIPMENT_EDIT = ScopeQuery.fromFeatureString(FeaturePrincipal.class, "iam/equip/edit");
        public static final ScopeQuery<FeaturePrincipal> EQUIPMENT_DELETE = ScopeQuery.fromFeatureString(FeaturePrincipal.class, "iam/equip/delete");

        public static final ScopeQuery<FeaturePrincipal> LOCATION_ADD = ScopeQuery.fromFeatureString(FeaturePrincipal.class, "iam/location/add");
        public static final ScopeQuery<FeaturePrincipal> LOCATION_EDIT = ScopeQuery.fromFeatureString(FeaturePrincipal.class, "iam/location/edit");
        public static final ScopeQuery<FeaturePrincipal> LOCATION_DELETE = ScopeQuery.fromFeatureString(FeaturePrincipal.class, "iam/location/delete");

        /**
         * The only IAM query outside the add, edit and delete pattern.
         */
        public static final ScopeQuery<FeaturePrincipal> AE_SETUP_ENABLE = ScopeQuery.fromFeatureString(FeaturePrincipal.class, "iam/ae/setup/enable");

        /**
         * The only fixed principal in IAM; it is an ability and needs no scope.
         */
        public static final SystemAbilityPrincipal ACCOUNT_CREATE = Principal.of(SystemAbilityPrincipal.class, "/iam/account/create");
    }

    public static class Packshots {
        /**
         * A scoped ability query, while TRANSACTION_DEFERRED below is fixed.
         */
        public static final ScopeQuery<SystemAbilityPrincipal> DEV_CONSOLE = ScopeQuery.fromFeatureString(SystemAbilityPrincipal.class, "packshots/dev/console");
        public static final SystemAbilityPrincipal TRANSACTION_DEFERRED = Principal.of(SystemAbilityPrincipal.class, "/packshots/transaction/deferred");
    }

    public static class Flexo {
        /**
         * A fixed role principal in the same form as the SystemRole paths.
         */
        public static final SystemRolePrincipal FLEXO_IOT_ADMIN = Principal.of(SystemRolePrincipal.class, "/flexiot.admin");
    }
}
