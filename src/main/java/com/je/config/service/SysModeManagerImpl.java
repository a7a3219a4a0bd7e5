package com.je.config.service;

import org.springframework.stereotype.Component;

/**
 * 系统模式管理（SysModeController 注入；系统模式的写入见 SysConfigManager.doWriteSysModeVariables）。
 */
@Component("sysModeManager")
public class SysModeManagerImpl implements SysModeManager {
}
