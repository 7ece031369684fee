# 新安镇：新游戏从这里开始（地图ID 已为 0）
map 0 320 320 新安镇
player 150 200
gold 10000
actor 男路人1 100 140 0
on 精灵触发 男路人1
  say 男路人1 客栈的店小二在找人打麻将。^往南走就到客栈。
end
on 坐标触发 160 300
  load s/kezhan.s
end
