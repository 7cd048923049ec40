// Stand-in for the outside module kd.bd.mpdm (budget-system OLAP data). Compile-only shell until its issue is done.
package kd.bd.mpdm.common.utils;

public class OlapDataEntity {
}
