/*
 * Declares two service operations, the second returning an int result.
 */
package com.je.thrid.service;

public interface ThridService {

    void doUpdateBtnData();

    int doDicConfigSync();
}
