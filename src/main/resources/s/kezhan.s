# 客栈：继续游戏从这里开始（之后才恢复存档的任务变量）
map 14 320 320 客栈
player 150 240
actor 店小二 160 120 0
actor 掌柜的 60 120 0
actor 食客1 260 200 1
on 精灵触发 店小二 if 牌局ID == 1
  say 店小二 打得好！这是赏钱。^掌柜的有事找你。
  set 牌局ID 0
  set 当前执行任务 5
  task 去找掌柜的
  gold 1000
  state 得到奖励
end
on 精灵触发 店小二 if 当前执行任务 == 0
  say 店小二 客官，陪我打一局麻将？
  set 当前执行任务 1
  set 任务牌局 1
  task 和店小二打一局麻将^打完回来领赏
  state 接受任务
end
on 精灵触发 店小二 if 当前执行任务 == 1
  say 店小二 开局！
  state 切换麻将
end
on 精灵触发 店小二
  say 店小二 多谢客官。
end
on 精灵触发 掌柜的 if 当前执行任务 == 5
  say 掌柜的 天字号房的贵客等你多时了。
  set 当前执行任务 12
  task 去天字号房见贵客
  load s/tianzi.s
end
on 精灵触发 掌柜的 if 当前执行任务 == 12
  say 掌柜的 贵客还在天字号房。
  load s/tianzi.s
end
on 精灵触发 掌柜的
  say 掌柜的 小店有符纸出售。
  state 商店
end
on 精灵触发 食客1
  say 食客1 我帮你记下行程。
  state GAME_SAVE
end
