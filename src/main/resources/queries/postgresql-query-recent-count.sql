-- The number of buddies with a matching entry.
select count(distinct buddy) from ua_recents
where owner = ?
	and (cast(? as timestamp) is null or ts >= ?)
	and (cast(? as timestamp) is null or ts <= ?)
	and ((item_type = 'chat' and ? = 1)
		or (item_type = 'groupchat' and ? = 1)
		or (item_type = 'call' and ? = 1
			and ((call_condition = 'success' and ? = 1)
				or (call_condition = 'missed' and ? = 1)
				or (call_condition = 'canceled' and ? = 1))))
