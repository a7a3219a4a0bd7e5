package com.je.config.service;

/**
 * 系统模式管理(SysModeController 注入，目前控制器未调用其方法)。
 */
public interface SysModeManager {
}
